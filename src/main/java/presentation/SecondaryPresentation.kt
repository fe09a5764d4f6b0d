package presentation

import android.app.Presentation
import android.content.Context
import android.os.Bundle
import android.view.Display
import android.widget.FrameLayout

/** The customer screen: a Presentation on the secondary display with a plain content view. */
class SecondaryPresentation(context: Context, display: Display) : Presentation(context, display) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view uses the Presentation's context, whose resources match the secondary display
        // rather than the main one.
        setContentView(FrameLayout(context))
    }
}
