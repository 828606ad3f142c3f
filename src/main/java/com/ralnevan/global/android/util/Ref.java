/*
 * Mutable box holding one value, with equality and hash code taken from the held value, so two
 * boxes with equal values are equal.
 */
package com.ralnevan.global.android.util;

public class Ref<A> {
    public A value;

    public Ref(A value) {
        this.value = value;
    }

    public A getValue() {
        return this.value;
    }

    public void setValue(A v) {
        this.value = v;
    }

    public String toString() {
        return "Ref[" + this.value + "]";
    }

    /**
     * Two nulls are equal; a null x with a non-null y is unequal.
     */
    private static boolean equals(Object x, Object y) {
        return (x == null && y == null) || (x != null && x.equals(y));
    }

    public boolean equals(Object other) {
        return other instanceof Ref && equals(this.value, ((Ref<?>)other).value);
    }

    public int hashCode() {
        return this.value == null ? 0 : this.value.hashCode();
    }

    public static <A> Ref<A> to(A a) {
        return new Ref<A>(a);
    }
}
