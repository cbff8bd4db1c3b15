/*
 * Package-private callback type with one no-argument method, onAnimationEnd, for listeners to
 * implement.
 */
package CircleButton;

interface OnAnimationEndListener {

    public abstract void onAnimationEnd();

}
