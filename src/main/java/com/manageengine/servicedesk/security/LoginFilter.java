package com.manageengine.servicedesk.security;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Binds the container's login of each request to the thread that serves it, and clears it after.
 */
public class LoginFilter implements Filter {

	private static final ThreadLocal<String> LOGIN = new ThreadLocal<>();

	public static String getLogin() {
		return LOGIN.get();
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		LOGIN.set(((HttpServletRequest) request).getRemoteUser());
		try {
			chain.doFilter(request, response);
		} finally {
			LOGIN.remove();
		}
	}
}
