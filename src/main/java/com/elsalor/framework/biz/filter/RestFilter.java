/*
 * Servlet filter for every request under /api/ that adds CORS headers to each response and lets a
 * request through when it is an OPTIONS preflight or matches a configured public URL. Any other
 * request needs a token that LoginUtil accepts, or it gets a 401 with a JSON NEED_LOGIN body. init
 * parses the public URL list once into exact entries and wildcard patterns, and doFilter reads
 * both on each request.
 */
package com.elsalor.framework.biz.filter;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.elsalor.framework.biz.util.LoginUtil;
import com.elsalor.framework.biz.util.TokenUtil;
import com.elsalor.framework.core.base.Result;
import com.elsalor.framework.core.base.ResultCode;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

@WebFilter(filterName = "restFilter", urlPatterns = {"/api/*"})
public class RestFilter implements Filter {
    private static final Logger logger = LoggerFactory.getLogger(RestFilter.class);
    // Exact public entries in "method:path" form; wildcard entries also stay here, so they match
    // literally too.
    private List<String> pubs = CollUtil.toList();
    private List<String[]> specPubs = CollUtil.toList();
    // Newline-separated public entries; empty by default, which leaves every non-OPTIONS request
    // behind the login check.
    @Value("${pub-urls:}")
    private String pubUrls;

    // Value for Access-Control-Allow-Origin; "*" when not configured.
    @Value("${pub-domain:*}")
    private String pubDomain;

    @Override
    public void init(FilterConfig filterConfig) {
        if (!StrUtil.isEmpty(pubUrls)) {
            this.pubs = CollUtil.toList(pubUrls.split("\n"));
            for (String pub : pubs) {
                if (pub.contains("/*")) {
                    specPubs.add(StrUtil.splitToArray(pub, "/"));
                }
            }
        }
        logger.debug("public-urls===>{}", pubs);
        logger.debug("public-domain===>{}", pubDomain);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        // 这里是设置cors跨域请求，也可以在nginx/gateway里配置
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        //预检请求的有效期，单位为秒。有效期内不会重复发送预检请求校验跨域。
        res.setHeader("Access-Control-Max-Age", "3600");
        // Headers are set before the auth check, so 401 replies carry them too.
        res.setHeader("Access-Control-Allow-Origin", pubDomain);
        //请求的方法
        res.setHeader("Access-Control-Allow-Methods", "OPTIONS, POST, GET");
        //所有请求请求的头
        res.setHeader("Access-Control-Allow-Headers", String.format("Content-Type, ignorecanceltoken, X-Requested-With, cache-control, %s, %s, %s, %s, %s, %s, %s", "Token", "Authorization", "Code", "Type", "Sign", "language", StrUtil.upperFirst("language")));
        String path = req.getServletPath();
        String method = req.getMethod();
        // The method is lowercased, so configured entries only match with a lowercase method, e.g.
        // "post:/login".
        String mtdAndPath = method.toLowerCase() + ":" + path;
        boolean isPubUrl = pubs.contains(mtdAndPath) || has(mtdAndPath);
        // Preflight OPTIONS requests skip the token check and go straight down the chain.
        if (!method.equals("OPTIONS") && !isPubUrl) {
            String token = TokenUtil.getToken(req);
            if (StrUtil.isEmpty(token)) {
                res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                res.setCharacterEncoding("UTF-8");
                res.setContentType("application/json; charset=utf-8");
                res.getWriter().write(JSONUtil.toJsonStr(Result.error(ResultCode.NEED_LOGIN)));
                return;
            }
            // Checked only when a token was found; both failures give the same 401 response and
            // stop the chain.
            if (!LoginUtil.isLogin(token, true)) {
                res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                res.setCharacterEncoding("UTF-8");
                res.setContentType("application/json; charset=utf-8");
                res.getWriter().write(JSONUtil.toJsonStr(Result.error(ResultCode.NEED_LOGIN)));
                return;
            }
        }
        filterChain.doFilter(request, response);
    }

    private boolean has(String url) {
        // Also covers the null that destroy leaves behind.
        if (specPubs == null || specPubs.size() <= 0) {
            return false;
        }
        return CollUtil.findOne(specPubs, pub -> test(pub, url)) != null;
    }

    /**
     * 判定url 是否匹配含通配符 * 的pub
     * @param array String[]
     * @param url String
     * @return boolean
     */
    private static boolean test(String[] array, String url) {
        if (array == null || array.length <= 0 || StrUtil.isEmpty(url)) {
            return false;
        }
        // The url is split the same way, so segment counts must match: "get:/user/42" gives three
        // parts and matches ["get:", "user", "*"], while "get:/user/42/x" does not.
        String[] arr = StrUtil.splitToArray(url, "/");
        if (array.length != arr.length) {
            return false;
        }
        // pub数组 须与 url数组比较，
        for (int i = 0; i < array.length; i++) {
            // url的非首尾数组值不可为空
            if ((i > 0 && i < array.length - 1) && StrUtil.isEmpty(arr[i]) || "*".equals(arr[i])) {
                // The literal "*" check applies at every index, including the first and last,
                // whatever the pattern holds there.
                return false;
            }
            // array[i] = '*'时，url[i]可为任意值(不含空/*值), * 相当于通配符
            // 但 url的通配值不能是 * 本身
            if (!array[i].equals(arr[i]) && !"*".equals(array[i])) {
                // A "*" pattern segment accepts any url segment that passed the check above; other
                // segments must be equal strings.
                return false;
            }
        }
        return true;
    }

    @Override
    public void destroy() {
        // Fields are cleared when the container takes the filter out of service.
        this.pubs = null;
        this.pubUrls = null;
        this.specPubs = null;
    }
}
