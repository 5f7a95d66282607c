/*
 * Function that returns the shared reference's current string, read fresh on every call.
 */
package ru.torrotia.app

import kotlin.jvm.internal.Ref

private class ChosenIcon(private val chosen: Ref.ObjectRef<String>) : () -> String {
    override fun invoke(): String = chosen.element
}
