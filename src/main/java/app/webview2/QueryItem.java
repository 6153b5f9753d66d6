/*
 * An immutable query parameter produced by AppUrls.resolveUrl. The key is never null, and hasValue
 * records whether the source text had '=', so "k" and "k=" stay distinct.
 */
package app.webview2;

import kotlin.jvm.internal.Intrinsics;

public final class QueryItem {
    public final String key;
    public final String value;
    public final boolean hasValue;

    public QueryItem(String key, String value, boolean hasValue) {
        // Null keys are rejected at construction, which is why hashCode can call key.hashCode
        // directly.
        Intrinsics.checkNotNullParameter(key, "key");
        this.key = key;
        this.value = value;
        this.hasValue = hasValue;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof QueryItem)) return false;
        QueryItem that = (QueryItem) other;
        if (!Intrinsics.areEqual(this.key, that.key)) return false;
        if (!Intrinsics.areEqual(this.value, that.value)) return false;
        // hasValue takes part in equality, so two items with the same key and value differ if only
        // this flag differs.
        return this.hasValue == that.hasValue;
    }

    @Override
    public final int hashCode() {
        int hash = this.key.hashCode();
        hash = hash * 31 + (this.value == null ? 0 : this.value.hashCode());
        return hash * 31 + Boolean.hashCode(this.hasValue);
    }

    @Override
    public final String toString() {
        return "QueryItem(key=" + this.key + ", value=" + this.value + ", hasValue=" + this.hasValue + ")";
    }
}
