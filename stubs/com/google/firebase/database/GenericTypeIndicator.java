/*
 * Stand-in for the Firebase Realtime Database (a server, not served here): names a generic type
 * for DataSnapshot.getValue, written as an anonymous subclass, e.g.
 * new GenericTypeIndicator<List<Timetable>>() {}.
 */
package com.google.firebase.database;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class GenericTypeIndicator<T> {

    Type getType() {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
