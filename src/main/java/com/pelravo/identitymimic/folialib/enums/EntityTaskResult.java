package com.pelravo.identitymimic.folialib.enums;

/**
 * Represents the possible results of an entity task.
 */
public enum EntityTaskResult {

	/**
	 * Marks a successfully executed task.
	 */
	SUCCESS,

	/**
	 * Marks a task that could not be executed because the entity has been retired.
	 */
	ENTITY_RETIRED,

	/**
	 * Marks a task that could not be executed because the scheduler has been retired.
	 */
	SCHEDULER_RETIRED

}
