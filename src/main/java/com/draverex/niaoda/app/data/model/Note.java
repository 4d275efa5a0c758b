/*
 * Plain mutable note whose factory stamps createdAt with the current wall-clock time, in
 * milliseconds since the epoch.
 */
package com.draverex.niaoda.app.data.model;

public class Note {
    public String title;
    public String body;
    public long createdAt;

    /**
     * Takes body before title, the reverse of the field order.
     */
    public static Note create(String body, String title) {
        Note note = new Note();
        note.body = body;
        note.title = title;
        note.createdAt = System.currentTimeMillis();
        return note;
    }
}
