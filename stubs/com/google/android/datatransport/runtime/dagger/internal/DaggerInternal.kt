// Stand-in for the injection provider interface of the transport runtime's shaded dagger (the
// served transport-runtime aar does not hold it under this name).
package com.google.android.datatransport.runtime.dagger.internal

interface b_2<T> {
    fun get(): T
}
