/*
 * Lottery record whose prize is a joke with a title and content.
 */
package com.cyrarex.kaka.catchme.model;

public final class CMJokeModel extends CMLotteryModel {

	public String jokeContent;
	public String jokeTitle;
	
}
