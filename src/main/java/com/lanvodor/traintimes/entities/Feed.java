package com.lanvodor.traintimes.entities;

/**
 * A news feed and the latest post read from it.
 */
public class Feed {
	String title;
	String feedUrl;
	String postTitle;
	String postUrl;

	public Feed(String title, String feedUrl) {
		this.title = title;
		this.feedUrl = feedUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getFeedUrl() {
		return feedUrl;
	}

	public void setPostDetails(String postTitle, String postUrl) {
		this.postTitle = postTitle;
		this.postUrl = postUrl;
	}

	public String getPostTitle() {
		return postTitle;
	}

	public String getPostUrl() {
		return postUrl;
	}
}
