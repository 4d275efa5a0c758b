// Stand-in for Baidu map SDK's LogoPosition: where the map logo sits (name as the SDK spells it).
package com.baidu.mapapi.map;

public enum LogoPosition {
    logoPostionRightBottom
}
