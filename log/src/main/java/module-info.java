/**
 * Declares the log module and exports its package, which holds the entry class.
 */
module cl.mivavel.log {
	exports cl.mivavel.log;
}
