package de.galmerio.directinfo.tnsparser;

/*
 * A Node can be like a comment or a TNS
 * entry like for example in a tnsnames.ora file
 * in the following way:
 *
 * Comments like: (#)... must be insolated and
 * wroted back to the new tnsnames.ora file in the
 * same position in tre.
 */
public class NodeTypes
{
	/**
	 * Only TNS_ENTRY nodes are indexed by name in TNSTree and written as bracketed entries.
	 */
	public static final int	EMPTY_LINE	= 0;
	public static final int	COMMENT		= 1;
	public static final int	TNS_ENTRY	= 2;
}
