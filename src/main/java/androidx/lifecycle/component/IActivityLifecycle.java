package androidx.lifecycle.component;

/**
 * The lifecycle of a proxied activity; {@code net.g.about.U} makes these by class name.
 */
public interface IActivityLifecycle {
}
