// Stand-in for TuSdk's TuFragment, the editor's last screen; the stand-in editor has none.
package org.lasque.tusdk.impl.activity;

public class TuFragment {
}
