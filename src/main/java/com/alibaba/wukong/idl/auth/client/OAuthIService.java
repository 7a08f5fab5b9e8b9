/*
 * Declares the client RPC interface for authentication: several login variants, token refresh, SMS
 * code sending and kick. Each method takes a request model or arguments plus a RequestHandler. The
 * handler receives an OAuthModel for the login and refresh calls, or Void when no data comes back.
 * Every method except kick carries the AntRpcCache and NoAuth annotations.
 */
package com.alibaba.wukong.idl.auth.client;

public interface OAuthIService extends com.selrovel.idl.service.SClient{

    
    @com.selrovel.idl.AntRpcCache
    @com.selrovel.idl.NoAuth
    public void login(com.alibaba.wukong.idl.auth.models.LoginModel domain, com.selrovel.idl.client.RequestHandler<com.alibaba.wukong.idl.auth.models.OAuthModel> callback);
    
    @com.selrovel.idl.AntRpcCache
    @com.selrovel.idl.NoAuth
    public void alogin(com.alibaba.wukong.idl.auth.models.AdvancedLoginModel domain, com.selrovel.idl.client.RequestHandler<com.alibaba.wukong.idl.auth.models.OAuthModel> callback);
    
    @com.selrovel.idl.AntRpcCache
    @com.selrovel.idl.NoAuth
    public void loginWithToken(com.alibaba.wukong.idl.auth.models.TokenLoginModel domain, com.selrovel.idl.client.RequestHandler<com.alibaba.wukong.idl.auth.models.OAuthModel> callback);
    
    @com.selrovel.idl.AntRpcCache
    @com.selrovel.idl.NoAuth
    public void refreshToken(com.alibaba.wukong.idl.auth.models.RefreshTokenModel domain, com.selrovel.idl.client.RequestHandler<com.alibaba.wukong.idl.auth.models.OAuthModel> callback);
    
    @com.selrovel.idl.AntRpcCache
    @com.selrovel.idl.NoAuth
    public void loginBySms(com.alibaba.wukong.idl.auth.models.SmsRequestModel domain, com.selrovel.idl.client.RequestHandler<com.alibaba.wukong.idl.auth.models.OAuthModel> callback);
    
    /**
     * Shares SmsRequestModel with loginBySms; the handler only learns success or failure, since
     * the result type is Void.
     */
    @com.selrovel.idl.AntRpcCache
    @com.selrovel.idl.NoAuth
    public void sendLoginSms(com.alibaba.wukong.idl.auth.models.SmsRequestModel domain, com.selrovel.idl.client.RequestHandler<java.lang.Void> callback);
    
    
    /**
     * The only method without the AntRpcCache and NoAuth annotations; it takes a numeric code and
     * a reason directly instead of a model.
     */
    public void kick(java.lang.Integer code, java.lang.String reason, com.selrovel.idl.client.RequestHandler<java.lang.Void> callback);
}
