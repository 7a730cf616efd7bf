package jp.co.ixdadex.oss.ups.va.validation;

import java.util.ResourceBundle;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import jp.co.ixdadex.oss.ups.va.service.CipherService;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

/**
 * Implementation of JSR303 validation for login form
 * <br/> rejects the initial user ID and password combination
 */
public class UserValidator implements ConstraintValidator<UserAnnotation, Object>{

	/**
	 * propertyname
	 */
	private String userIdProperty;
	private String passwordProperty;

	/**
	 * Initializing method
	 *
	 * @param constraintAnnotation
	 */
	@Override
	public void initialize(UserAnnotation constraintAnnotation) {
		userIdProperty = "userId";
		passwordProperty = "password";
	}

	/**
	 * method to ensure the user ID and password are not the initial ones
	 */
	@Override
	public boolean isValid(Object value, ConstraintValidatorContext context) {
		// Property names are fixed in initialize, so the validated bean must expose userId and
		// password.
		BeanWrapper beanWrapper = new BeanWrapperImpl(value);
		Object userIdValue = beanWrapper.getPropertyValue(userIdProperty);
		Object passwordValue = beanWrapper.getPropertyValue(passwordProperty);

		//初期ユーザーとパスワードの組み合わせは許容しない
		ResourceBundle resourceBundle = ResourceBundle.getBundle("systemconfig");
		// Stored values are encrypted in the bundle and decrypted on every call.
		String userId = CipherService.decrypt(resourceBundle.getString("first.user"));
		String password = CipherService.decrypt(resourceBundle.getString("first.password"));

		//入力値をチェック
		if( userIdValue.equals(userId) && passwordValue.equals(password)) {
			// Rejected only when both match the initial pair; either one alone still passes.
			return false;
		}
		return true;
	}
}
