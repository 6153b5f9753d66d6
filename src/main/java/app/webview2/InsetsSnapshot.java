/*
 * Holds six integer measurements (top, bottom, left and right, plus ime and height) as an
 * immutable value with field-by-field equality, hashing and a text form.
 */
package app.webview2;

public final class InsetsSnapshot {
    public final int top;
    public final int bottom;
    public final int left;
    public final int right;
    public final int ime;
    public final int height;

    public InsetsSnapshot(int top, int bottom, int left, int right, int ime, int height) {
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;
        this.ime = ime;
        this.height = height;
    }

    /**
     * Two snapshots are equal only when all six values match; a change in any single inset makes
     * them differ.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof InsetsSnapshot)) {
            return false;
        }
        InsetsSnapshot insetsSnapshot = (InsetsSnapshot) other;
        if (this.top != insetsSnapshot.top) {
            return false;
        }
        if (this.bottom != insetsSnapshot.bottom) {
            return false;
        }
        if (this.left != insetsSnapshot.left) {
            return false;
        }
        if (this.right != insetsSnapshot.right) {
            return false;
        }
        return this.ime == insetsSnapshot.ime && this.height == insetsSnapshot.height;
    }

    /**
     * Folds the fields in declaration order with multiplier 31. For example, top 1 with all others
     * 0 gives 31^5 = 28629151, and all zeros give 0.
     */
    @Override
    public final int hashCode() {
        return Integer.hashCode(this.height) + ((Integer.hashCode(this.ime) + ((Integer.hashCode(this.right) + ((Integer.hashCode(this.left) + ((Integer.hashCode(this.bottom) + (Integer.hashCode(this.top) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "InsetsSnapshot(top=" + this.top + ", bottom=" + this.bottom + ", left=" + this.left + ", right=" + this.right + ", ime=" + this.ime + ", height=" + this.height + ")";
    }
}
