package primitive

/** The primitive class that constructors are registered under. */
interface Primitive
