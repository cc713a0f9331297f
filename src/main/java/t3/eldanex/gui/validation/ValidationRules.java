/*
 * Carries a collection's validator, level and action, or the error from reading them, in public
 * mutable fields; the no-argument form leaves them all null for a caller to fill.
 */
package t3.eldanex.gui.validation;

import org.bson.Document;

/**
 * A collection's validation rules as read by listCollections and set by collMod: the validator
 * document, the validation level ("off", "strict", "moderate") and action ("error", "warn"), or
 * the error met while reading them. The document tabs also carry a document to write in it
 * (validator = the document, action = "insert" or "update").
 */
public class ValidationRules {
	public Document validator;
	public String level;
	public String action;
	public Throwable error;

	public ValidationRules() {
	}

	public ValidationRules(Document validator, String level, String action) {
		this.validator = validator;
		this.level = level;
		this.action = action;
	}
}
