/*
 * Plain holder for an icon string and a Decription string, read and written through unchecked
 * getters and setters with no validation.
 */
package com.obtelio.model;

public class DetailModel {
		private String icon;
		private String Decription;
		public String getIcon() {
			return icon;
		}
		public String getDecription() {
			return Decription;
		}
		public void setIcon(String icon) {
			this.icon = icon;
		}
		public void setDecription(String decription) {
			Decription = decription;
		}
}
