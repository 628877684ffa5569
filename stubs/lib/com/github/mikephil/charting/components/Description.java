// Stand-in for com.github.mikephil.charting.components.Description (MPAndroidChart v3), which no
// registry here serves. The app only passes null for it, to show no description text.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
