/*
 * Holds the parameters of one AdWords conversion report and sends it with report(). Instances are
 * made only through the nested Builder, whose defaults match the outer fields (the Adwords
 * conversion id, value "0.0", repeatable, enabled), and build copies every field once. report
 * sends only when the global ADWORDS_STATUS switch and the per-instance open flag are true and
 * context, id, label and value are all non-null and non-empty. Label has no default, so a builder
 * on which setLabel was never called never reports.
 */
package net.us.goldrushgo.oauth;

import android.content.Context;

import com.google.ads.conversiontracking.AdWordsConversionReporter;

public class GoogleAdwordsBuilder {
	public static final boolean ADWORDS_STATUS = true;
	private Context context;
	/**
	 * These initializers are overwritten by the private constructor, which copies every field from
	 * the Builder.
	 */
	private String id = Adwords.ID_ADWORDS;
	private String label;
	private String value = "0.0";
	private boolean isRepeatable = true;
	private boolean open = true;

	public interface Adwords {
		String ID_ADWORDS = "YOUR_ADWORDS_CONVERSION_ID";
		/** 注册*/
		String LABEL_REGISTER = "YOUR_REGISTER_LABEL";
		/**付费*/
		String LABEL_NEWUSER_PAY = "YOUR_NEWUSER_PAY_LABEL";
		/**激活*/
		String LABEL_NEW_ACTIVATED = "YOUR_NEW_ACTIVATED_LABEL";
		/**新增付费用户数量*/
		String LABEL_NEW_PAYED_USERS = "YOUR_NEW_PAYED_USERS_LABEL";
	}

	private GoogleAdwordsBuilder(Builder builder) {
		this.context = builder.context;
		this.id = builder.id;
		this.label = builder.label;
		this.value = builder.value;
		this.isRepeatable = builder.isRepeatable;
		this.open = builder.open;
	}

	public void report() {
		// Any failed check skips the report without an error; for example, setLabel("") or
		// setValue(null) makes report do nothing.
		if (ADWORDS_STATUS && open && context != null && id != null && label != null && value != null &&  !"".equals(id) && !"".equals(label) && !"".equals(value)) {
			AdWordsConversionReporter.reportWithConversionId(context, id, label, value, isRepeatable);
		}
	}

	public static class Builder {
		private Context context;
		private String id = Adwords.ID_ADWORDS;
		private String label;
		private String value = "0.0";
		private boolean isRepeatable = true;
		private boolean open = true;
		
		public Builder setContext(Context context){
			this.context = context;
			return this;
		}
		
		public Builder setId(String id){
			this.id = id;
			return this;
		}
		
		public Builder setLabel(String label){
			this.label = label;
			return this;
		}
		public Builder setValue(String value){
			this.value = value;
			return this;
		}
		
		public Builder setRepeatable(boolean isRepeatable){
			this.isRepeatable = isRepeatable;
			return this;
		}
		
		public Builder setStatus(boolean open){
			this.open = open;
			return this;
		}
		
		@Override
		public String toString(){
			// Covers only value and label, not id, context or flags.
			return value + " label :" + label;
		}
		
		public GoogleAdwordsBuilder build(){
			return new GoogleAdwordsBuilder(this);
		}
	}
	
	
}
