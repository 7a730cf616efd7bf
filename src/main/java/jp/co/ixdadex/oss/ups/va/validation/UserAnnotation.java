/*
 * Declares a class-level Bean Validation constraint that UserValidator checks.
 */
package jp.co.ixdadex.oss.ups.va.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * 初期ユーザIDとパスワードの組み合わせを拒否するクラスレベルの制約
 * <br/> 対象クラスは userId, password プロパティを持つこと ({@link UserValidator})
 */
@Documented
@Constraint(validatedBy = UserValidator.class)
@Target({ ElementType.TYPE, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface UserAnnotation {

	// This is the default error text reported when the check fails.
	String message() default "初期ユーザIDとパスワードの組み合わせは登録できません";

	// groups and payload are members that every Bean Validation constraint must declare; with the
	// empty default the constraint applies in the default group.
	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
