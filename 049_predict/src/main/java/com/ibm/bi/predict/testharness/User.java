/*
 * Builds test users as ordered lists of tasks, each pairing a parameter set with a function that
 * maps those parameters to a string. The static factories create a fresh User and fill it through
 * addTask, so tasks keep insertion order and tasks() hands back that same list.
 */
package com.ibm.bi.predict.testharness;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class User {
	private final List<Task> tasks = new ArrayList<>();
	
	public static User withSingleTask(Function<TaskParameters, String> action) {
		return new User().addTask(TaskParameters.empty(), action);
	}

	public static User withSingleTask(Function<TaskParameters, String> action, TaskParameters parameters) {
		return new User().addTask(parameters, action);
	}

	/**
	 * Adds one task per given parameter set, in argument order; with no arguments the user has no
	 * tasks.
	 */
	public static User withSameAction(Function<TaskParameters, String> action, TaskParameters... parameters) {
		User user = new User();
		for (TaskParameters parameter: parameters) {
			user.addTask(parameter, action);
		}
		return user;
	}

	/**
	 * The same parameter instance is shared by every repeated task; a count of zero or less adds
	 * none.
	 */
	public static User withRepeatedTask(Function<TaskParameters, String> action, int numRepeated, TaskParameters parameter) {
		User user = new User();
		for(int i = 0; i < numRepeated; i++) {
			user.addTask(parameter, action);
		}
		return user;
	}

	public static User withRepeatedTask(Function<TaskParameters, String> action, int numRepeated) {
		User user = new User();
		for(int i = 0; i < numRepeated; i++) {
			user.addTask(TaskParameters.empty(), action);
		}
		return user;
	}

	private User addTask(TaskParameters parameters, Function<TaskParameters, String> action) {
		tasks.add(new Task(parameters, action));
		return this;
	}
	
	public List<Task> tasks() {
		return tasks;
	}
	
	static class Task {
		final TaskParameters parameters;
		final Function<TaskParameters, String> action;
		
		public Task(TaskParameters parameters, Function<TaskParameters, String> action) {
			this.parameters = parameters;
			this.action = action;
		}
	}
}
