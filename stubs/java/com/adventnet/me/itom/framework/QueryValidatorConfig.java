// Stand-in for the framework's QueryValidatorConfig: the texts that the validator lets through.
package com.adventnet.me.itom.framework;

import java.util.ArrayList;
import java.util.List;

public class QueryValidatorConfig {
	final List<String> whiteListedComments;

	private QueryValidatorConfig(List<String> whiteListedComments) {
		this.whiteListedComments = whiteListedComments;
	}

	public static class Builder {
		private List<String> whiteListedComments = new ArrayList<>();

		public Builder setAddnlWhiteListedComments(List<String> comments) {
			whiteListedComments = new ArrayList<>(comments);
			return this;
		}

		public QueryValidatorConfig build() {
			return new QueryValidatorConfig(whiteListedComments);
		}
	}
}
