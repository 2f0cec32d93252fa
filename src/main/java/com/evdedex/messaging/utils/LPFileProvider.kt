/*
 * Subclasses the AndroidX FileProvider unchanged, giving this module its own provider class to
 * declare.
 */
package com.evdedex.messaging.utils

import androidx.core.content.FileProvider

class LPFileProvider : FileProvider()
