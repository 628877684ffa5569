// Stand-in for com.github.mikephil.charting.components.ComponentBase (MPAndroidChart v3), which no
// registry here serves: the part of a chart that can be switched off.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
