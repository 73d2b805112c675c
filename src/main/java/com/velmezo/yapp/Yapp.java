/*
 * Application class that only extends MultiDexApplication, adding no behavior.
 */
package com.velmezo.yapp;

import android.support.multidex.MultiDexApplication;

public class Yapp extends MultiDexApplication {
}
