package androidx.lifecycle.runtime;

public final class R {

    private R() {
    }

    public final static class id {

        public static int view_tree_lifecycle_owner = 2131362984;

        private id() {
        }
    }
}
