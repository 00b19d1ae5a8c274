/*
 * A FileProvider subclass with nothing added, serving files through content URIs.
 */
package com.pelnono.suite

import androidx.core.content.FileProvider

class UpdateFiles : FileProvider()
