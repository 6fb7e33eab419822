/*
 * Callback type that receives a decoded message and the ReplyableRequest used to answer it.
 */
package com.sohu.searchhub.acceptor;

import com.sohu.searchhub.util.CallbackTwoParam;

public interface FrontServerCallback<recvType, replyType> extends CallbackTwoParam<recvType, ReplyableRequest<replyType>>{}
