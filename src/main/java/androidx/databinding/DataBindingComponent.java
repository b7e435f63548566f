package androidx.databinding;

/**
 * The binding component interface that an Android build generates for the app; the app's
 * layouts use no binding adapters that need an instance, so it has no members.
 */
public interface DataBindingComponent {
}
