package app.core.common.base;

/**
 * The early registration's name for the app's base screen.
 */
public class BaseActivity extends app.shared.common.core.BaseActivity {
}
