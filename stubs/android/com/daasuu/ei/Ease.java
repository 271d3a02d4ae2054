// Stand-in for the EasingInterpolator library (not served by any registry), which ShineButton 0.1.7
// calls: the one easing curve it names.
package com.daasuu.ei;

public enum Ease {
    QUART_OUT
}
