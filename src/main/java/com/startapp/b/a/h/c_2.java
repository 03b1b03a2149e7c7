package com.startapp.b.a.h;

import java.util.HashMap;
import java.util.Map;

/**
 * One handler per stage; only ZERO, THREE, FOUR and FIVE are registered.
 */
public final class c_2 {

    private final Map<a, b> a_4;

    public c_2() {
        a_4 = new HashMap<>();

        a_4.put(a.ZERO, new g());
        a_4.put(a.THREE, new f());
        a_4.put(a.FOUR, new e_2());
        a_4.put(a.FIVE, new d_2());
    }

    public final com.startapp.b.a.a.a a(a stage) {
        // A stage with no registered handler gives null here, and the call below then throws.
        b stageHandler = a_4.get(stage);
        return stageHandler.b();
    }

    public final com.startapp.b.a.d.c_2 b(a stage) {
        b stageHandler = a_4.get(stage);
        return stageHandler.a();
    }
}
