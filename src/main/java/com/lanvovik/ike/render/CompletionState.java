/*
 * Lists three named completion states; no behavior is attached to them.
 */
package com.lanvovik.ike.render;

public enum CompletionState {
    UNCOMPLETING,
    COMPLETING,
    IN_PLACE,
}
