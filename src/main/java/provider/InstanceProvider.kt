package provider

/** Provides one instance. */
class InstanceProvider(@JvmField val instance: Any?)
