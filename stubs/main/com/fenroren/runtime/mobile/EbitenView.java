// Stand-in for the game engine's view. The real one draws the game that the native runtime runs
// and drives its updates; here it is an empty ViewGroup.
package com.fenroren.runtime.mobile;

import android.content.Context;
import android.view.ViewGroup;

public class EbitenView extends ViewGroup {
    public EbitenView(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {}

    public void resumeGame() {}

    public void suspendGame() {}

    /** Called by the engine when a game update fails. */
    protected void onErrorOnGameUpdate(Exception e) {}
}
