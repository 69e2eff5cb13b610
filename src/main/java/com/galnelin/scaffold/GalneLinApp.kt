/*
 * Application subclass that adds nothing beyond the Android base class.
 */
package com.galnelin.scaffold

import android.app.Application

class GalneLinApp : Application()
