// Stand-in for the maker's variant framework (not available here): it only marks which app
// variants an implementation is chosen for; nothing here chooses one.
package com.unionyy.mobile.spdt.annotation

import kotlin.reflect.KClass

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class SpdtActual(val values: Array<KClass<*>>)

class MEIPAI

class HEYTAP

class VIVO
