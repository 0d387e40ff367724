/*
 * Response type that adds no fields to those inherited from BaseResult.
 */
package com.valrozo.hls.mvp.model;

import com.obsadex.frame.net.biz.BaseResult;

import java.io.Serializable;

public class ShareGoodsModel extends BaseResult implements Serializable{
}
