package androidx.lifecycle.viewmodel.savedstate;

/** @hide */
public final class R {
    private R() { }

    /** @hide */
    public static final class id {
        public static final int view_tree_saved_state_registry_owner=0x7f0801e2;
        public static final int view_tree_view_model_store_owner=0x7f0801e3;

        private id() { }
    }

}
