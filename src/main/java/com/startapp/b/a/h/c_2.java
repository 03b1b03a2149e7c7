package com.startapp.b.a.h;

import java.util.HashMap;
import java.util.Map;

/**
 * One handler per stage; only ZERO, THREE, FOUR and FIVE are registered.
 */
public final class c_2 {

    private final Map<a, b> handlers;

    public c_2() {
        handlers = new HashMap<>();

        handlers.put(a.ZERO, new g());
        handlers.put(a.THREE, new f());
        handlers.put(a.FOUR, new e_2());
        handlers.put(a.FIVE, new d_2());
    }

    public final com.startapp.b.a.a.a a(a stage) {
        // A stage with no registered handler gives null, and calling b() on it throws.
        return handlers.get(stage).b();
    }

    public final com.startapp.b.a.d.c_2 b(a stage) {
        return handlers.get(stage).a();
    }
}
