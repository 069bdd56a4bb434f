package fr.norvivan.naturesounds;

/**
 * The same constants as PlaylistStatus, for the code that turns a manager's status name back into
 * a value under this name.
 */
public enum PlaylistManagerStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
