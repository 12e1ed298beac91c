// Plain stand-in for the host's UI context.
package noria

class NoriaContext
