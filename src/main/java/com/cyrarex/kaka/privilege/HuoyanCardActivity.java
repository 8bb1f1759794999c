/*
 * Declares an activity that takes all of its behaviour from KakaLoadActivity unchanged.
 */
package com.cyrarex.kaka.privilege;

import com.cyrarex.kaka.KakaLoadActivity;

public class HuoyanCardActivity extends KakaLoadActivity {
}
