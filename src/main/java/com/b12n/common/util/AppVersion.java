/*
 * A three-part version number (major, minor, build) that can be built, parsed from dotted text,
 * printed back and ordered.
 */
package com.b12n.common.util;

import java.util.Comparator;

public class AppVersion {
	/**
	 * Orders by major, then minor, then build number: 1.10.3 sorts after 1.9.20 because the minor
	 * difference is 1.
	 */
	public static final Comparator<AppVersion> COMPARATOR = new Comparator<AppVersion>() {
		@Override
		public int compare(AppVersion left, AppVersion right) {
			final int majorDiff = (left.getMajor() - right.getMajor());
			if (majorDiff != 0) {
				return majorDiff;
			}

			final int minorDiff = (left.getMinor() - right.getMinor());
			if (minorDiff != 0) {
				return minorDiff;
			}

			final int buildNumberDiff = (left.getBuildNumber() - right.getBuildNumber());
			if (buildNumberDiff != 0) {
				return buildNumberDiff;
			}

			return 0;
		}
	};

	public static class AppVersionBuilder {
		private int major;
		private int minor;
		private int buildNumber;

		/**
		 * Fields left unset stay 0 in the built version.
		 */
		AppVersionBuilder() {
		}

		public AppVersion build() {
			return new AppVersion(major, minor, buildNumber);
		}

		public AppVersion.AppVersionBuilder buildNumber(int buildNumber) {
			this.buildNumber = buildNumber;
			return this;
		}

		public AppVersion.AppVersionBuilder major(int major) {
			this.major = major;
			return this;
		}

		public AppVersion.AppVersionBuilder minor(int minor) {
			this.minor = minor;
			return this;
		}

		public String toString() {
			return "AppVersion.AppVersionBuilder(major=" + this.major + ", minor=" + this.minor + ", buildNumber=" + this.buildNumber + ")";
		}
	}

	private int major;
	private int minor;
	private int buildNumber;

	/**
	 * Package-private, so callers elsewhere go through builder() or fromString.
	 */
	AppVersion(int major, int minor, int buildNumber) {
		this.major = major;
		this.minor = minor;
		this.buildNumber = buildNumber;
	}

	public static AppVersion.AppVersionBuilder builder() {
		return new AppVersion.AppVersionBuilder();
	}

	/**
	 * Needs at least three dot-separated integers. Extra parts are ignored, fewer throw
	 * ArrayIndexOutOfBoundsException, and non-numbers throw NumberFormatException.
	 */
	public static AppVersion fromString(String s) {
		final String[] parts = s.split("\\.");
		return builder()
			.major(Integer.parseInt(parts[0]))
			.minor(Integer.parseInt(parts[1]))
			.buildNumber(Integer.parseInt(parts[2])).build();
	}

	public int getMajor() {
		return this.major;
	}

	public int getMinor() {
		return this.minor;
	}

	public int getBuildNumber() {
		return this.buildNumber;
	}

	/**
	 * Prints the same dotted form that fromString parses.
	 */
	public String toString() {
		return "" + major + "." + minor + "." + buildNumber;
	}
}
