package unnamed;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawableWrapperTest {
    /** A state the host view pushes onto the wrapper (pressed) reaches the drawable it wraps. */
    @Test
    public void stateSetOnTheWrapperReachesTheDelegate() {
        DrawableWrapper wrapper = new DrawableWrapper();
        wrapper.delegate = new ColorDrawable();
        int[] pressed = {android.R.attr.state_pressed};

        wrapper.setState(pressed);
        assertArrayEquals(pressed, wrapper.delegate.getState());
        assertArrayEquals(pressed, wrapper.getState());
    }
}
