// Stand-in for a class of the ML Kit common library (not served by Maven Central); only named.
package com.google.android.gms.internal.mlkit_common

class o_2
