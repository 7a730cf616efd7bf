/*
 * Requires form login for every path except the login pages, the error page and the two
 * cron-called paths, and exposes a CryptPasswordEncoder bean.
 */
package jp.co.ixdadex.oss.ups.va.config;

import jp.co.ixdadex.oss.ups.va.service.LoginUserService;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

/**
 * 認証設定.
 */
@Configuration
@EnableWebSecurity
public class WebSecurityConfig {

	@Bean
	public SecurityFilterChain securityFilterChain(HttpSecurity http, LoginUserService loginUserService) throws Exception {
		// LoginUserService loads users, a failed login redirects to /login-error, and the custom
		// success handler decides where a successful one goes. The logout matcher has no method
		// restriction, so any request to /logout/done logs out and then redirects to /login.
		http.authorizeRequests()
				// ログイン画面と、ホストのcronから呼ばれる定期処理は認証不要
				.antMatchers("/login", "/login-error", "/beta-period-login-error", "/error",
						"/mail/dailyReport", "/managealivemonitor").permitAll()
				.anyRequest().authenticated()
			.and().formLogin()
				.loginPage("/login")
				.loginProcessingUrl("/login")
				.successHandler(new LoginAuthenticationSuccessHandler())
				.failureUrl("/login-error")
			// GET /logout は LogoutController がメッセージを残してから /logout/done へ送る
			.and().logout()
				.logoutRequestMatcher(new AntPathRequestMatcher("/logout/done"))
				.logoutSuccessUrl("/login")
			.and().userDetailsService(loginUserService);
		return http.build();
	}

	@Bean
	public CryptPasswordEncoder passwordEncoder() {
		return new CryptPasswordEncoder();
	}
}
