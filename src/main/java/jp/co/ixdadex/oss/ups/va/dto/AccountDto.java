/*
 * Carries a logged-in user's ID and password for Spring Security and reports the account as always
 * usable.
 */
package jp.co.ixdadex.oss.ups.va.dto;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.UserDetails;

import lombok.Data;

/**
 * ログインユーザ情報(Spring SecurityのUserDetails).
 * LoginUserServiceで生成され、認証後はAuthenticationのprincipalとして参照される。
 */
@Data
public class AccountDto implements UserDetails {

    private static final long serialVersionUID = 1L;

    /** ユーザID(ログインID) */
    private String userName;
    /** パスワード(復号済み) */
    private String password;

    /**
     * 権限は使用しない(管理者判定はLoginUserService.checkAuthorityUserで行う)ため空.
     */
    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // Returns an empty authority list, so any role-based check on this principal finds no
        // roles.
        return AuthorityUtils.NO_AUTHORITIES;
    }

    /**
     * ユーザID(ログインID)を返す.
     */
    @Override
    public String getUsername() {
        // Maps the userName field to Spring Security's getUsername; Lombok still also generates
        // getUserName.
        return userName;
    }

    @Override
    public boolean isAccountNonExpired() {
        // All four status checks return true, so no account is ever rejected as expired, locked or
        // disabled.
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
