/*
 * Exposes an Alibaba Cloud OSS client to APICloud page scripts: each jsmethod_ method reads its
 * options from a UZModuleContext, builds an SDK request and replies with JSON through the
 * context's success or error callbacks, except uploadSync, which returns a ModuleResult.
 * jsmethod_init must run first, because it stores the endpoint, default bucket and custom request
 * params in fields and creates the shared oss client that every other method calls. Init picks one
 * of three credential providers: tokens fetched by POST from an STS URL, signatures fetched by
 * POST from a signing server, or a plain access key pair. Most operations run asynchronously
 * through SDK callbacks; progress replies pass false as the second success argument and final
 * replies pass true.
 */
package norrano.alioss;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.HttpMethod;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.CannedAccessControlList;
import com.alibaba.sdk.android.oss.model.CopyObjectRequest;
import com.alibaba.sdk.android.oss.model.CopyObjectResult;
import com.alibaba.sdk.android.oss.model.CreateBucketRequest;
import com.alibaba.sdk.android.oss.model.CreateBucketResult;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.DeleteObjectResult;
import com.alibaba.sdk.android.oss.model.GeneratePresignedUrlRequest;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.request.APICloudHttpClient;
import com.uzmap.pkg.uzkit.request.HttpParams;
import com.uzmap.pkg.uzkit.request.HttpPost;
import com.uzmap.pkg.uzkit.request.HttpResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is shared across calls: jsmethod_init fills every field below, and later calls read
 * bucketName as the fallback whenever their own bucketName option is empty. A second init call
 * overwrites all of it, including the client.
 */
public class AliOSS extends UZModule {
	private String endpoint;
	private String accessKeyId;
	private String accessKeySecret;
	/**
	 * Default bucket for every operation whose bucketName option is empty; init replaces it with
	 * defaultBucketName when that option is non-empty.
	 */
	private String bucketName;
	private String signUrl;
	private String stsUrlString;
	/**
	 * Null until jsmethod_init reaches the OSSClient constructor. An init that fails validation
	 * returns before that point, so any earlier client stays in place.
	 */
	private OSS oss;
	
	/**
	 * Extra form fields sent with each STS or signing POST. The loops below treat null, and an
	 * empty object, as having no extra fields.
	 */
	private JSONObject customParams;
	/**
	 * SimpleDateFormat keeps mutable parsing state and is not thread-safe, so initialValue builds
	 * a separate formatter for each thread that calls get().
	 */
	ThreadLocal<SimpleDateFormat> dateFormat=new ThreadLocal<SimpleDateFormat>(){
		@Override
		protected SimpleDateFormat initialValue(){
			return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		}
	};
	
	public AliOSS(UZWebView webView) {
		super(webView);
	}

	/**
	 * 服务相关接口
	 */
	
	/**
	 * 初始化
	 * @param moduleContext
	 */
	public void jsmethod_init(final UZModuleContext moduleContext){
		// Each missing option reads as "", which is why every check in this class compares with ""
		// rather than with null.
		endpoint=moduleContext.optString("endpoint");
		accessKeyId=moduleContext.optString("accessKeyId");
		accessKeySecret=moduleContext.optString("accessKeySecret");
		bucketName=moduleContext.optString("bucketName");
		signUrl=moduleContext.optString("signUrl");
		stsUrlString=moduleContext.optString("stsUrl");
		customParams=moduleContext.optJSONObject("params");
		// When both defaultBucketName and bucketName are given, defaultBucketName wins.
		if(!"".equals(moduleContext.optString("defaultBucketName"))){
			bucketName=moduleContext.optString("defaultBucketName");
		}
		//初始化凭证提供对象
		OSSCredentialProvider credentialProvider;
		JSONObject ret=new JSONObject();
		// The credential mode is chosen in this order: a non-empty stsUrl, then a non-empty
		// signUrl, then the plain key pair. The STS branch checks neither endpoint nor bucketName
		// before building the client.
		if(!"".equals(stsUrlString)){
			//非http地址转换为本地文件路径
			if(!stsUrlString.toUpperCase().startsWith("HTTP://")&& !stsUrlString.toUpperCase().startsWith("HTTPS://")){
				stsUrlString="file:///"+makeRealPath(stsUrlString);
			}
			//使用stsUrl获取STS凭证
			credentialProvider = new OSSFederationCredentialProvider() {
	            @Override
	            public OSSFederationToken getFederationToken() {
	                try {      
	                	//初始化请求网络
	                	APICloudHttpClient.createInstance(mContext);
	                	HttpParams params = new HttpParams();
	                	// Each custom parameter is sent as a string form field under its own key.
	                	if(customParams!=null&&customParams.length()>0){
	                		Iterator<String> iter=customParams.keys();
	                		while(iter.hasNext()){
	                			String key=iter.next();
	                			String value=customParams.getString(key);
	                			params.addValue(key, value);
	                		}
	                	}
	                	HttpPost post = new HttpPost(stsUrlString, params);
	        			// Uses the same "timeout" option, with the same default of 15, that sets
	        			// the SDK connection timeout below. Here it is passed to HttpPost without
	        			// the *1000 conversion.
	        			post.setTimeout(moduleContext.optInt("timeout", 15));
	        			HttpResult httpResult =APICloudHttpClient.instance().doRequest(post);
	        			// The whole response body is parsed as one JSON object. A body that is not
	        			// JSON, or that lacks one of the four keys, throws and ends in the catch
	        			// below.
	        			JSONObject result= new JSONObject(httpResult.data);
	        			String tempAccessKeyId=result.getString("AccessKeyId");
	        			String tempAccessKeySecret=result.getString("AccessKeySecret");
	        			String tempSecurityToken=result.getString("SecurityToken");
	        			String tempExpiration=result.getString("Expiration");
	        			OSSFederationToken token = new OSSFederationToken(tempAccessKeyId, tempAccessKeySecret, tempSecurityToken, tempExpiration);
	                    return token;
	                } catch (Exception e) {
	                    e.printStackTrace();
	                    // Any failure here, whether network, parsing or a missing key, reaches the
	                    // SDK as a null token rather than an exception.
	                    return null;
	                }
	            }
	        };
		}else if(!"".equals(signUrl)){
			//使用签名服务器对内容签名
			if(!signUrl.toUpperCase().startsWith("HTTP://")&& !signUrl.toUpperCase().startsWith("HTTPS://")){
				try {
					ret.put("msg", "签名URL不合法！");
					moduleContext.error(null, ret, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return ;
			}
			
			// Signing mode needs an endpoint and a default bucket. The key pair is not required,
			// because the server does the signing.
			if("".equals(endpoint)||"".equals(bucketName)){
				try {
					ret.put("msg", "缺少必要参数！");
					moduleContext.error(null, ret, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return ;
			}
			
			//签名算法必须在业务服务器实现
			credentialProvider = new OSSCustomSignerCredentialProvider() {
				
				@Override
				public String signContent(String content) {
					try {
						//初始化请求网络
                    	APICloudHttpClient.createInstance(mContext);
                    	HttpParams params = new HttpParams();
                    	if(customParams!=null&&customParams.length()>0){
                    		Iterator<String> iter=customParams.keys();
                    		while(iter.hasNext()){
                    			String key=iter.next();
                    			String value=customParams.getString(key);
                    			params.addValue(key, value);
                    		}
                    	}
                    	params.addValue("content", content);
	                	HttpPost post = new HttpPost(signUrl, params);
	        			post.setTimeout(moduleContext.optInt("timeout", 15));
	        			HttpResult httpResult = APICloudHttpClient.instance().doRequest(post);
	        			return httpResult.data;
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Reached only after an exception, so the SDK receives a null signature.
					return null;
				}
			};
			
		}else{
			// Plain key mode needs all four values. An empty value in any of them ends init with
			// "缺少必要参数！".
			if("".equals(endpoint)||"".equals(bucketName)||"".equals(accessKeyId)||"".equals(accessKeySecret)){
				try {
					ret.put("msg", "缺少必要参数！");
					moduleContext.error(null, ret, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return ;
			}
			//明文设置secret的方式建议只在测试时使用
			credentialProvider = new OSSPlainTextAKSKCredentialProvider(accessKeyId, accessKeySecret);
		}
		
		// Timeouts are given in seconds and converted to milliseconds. For example, timeout 20
		// becomes a 20000 ms connection timeout, and a missing socketTimeout becomes 15000 ms.
		ClientConfiguration conf = new ClientConfiguration();
		conf.setConnectionTimeout(moduleContext.optInt("timeout", 15)*1000); // 连接超时，默认15秒
		conf.setSocketTimeout(moduleContext.optInt("socketTimeout", 15)*1000); // socket超时，默认15秒
		conf.setMaxConcurrentRequest(moduleContext.optInt("concurrent",5)); // 最大并发请求数，默认5个
		conf.setMaxErrorRetry(moduleContext.optInt("retry",2)); // 失败后最大重试次数，默认2次
		// Replaces any client from an earlier init. All later calls use this instance, with its
		// credential provider and limits.
		oss = new OSSClient(mContext, endpoint, credentialProvider, conf);
		// Success is reported as soon as the client is built. No credentials or network access are
		// checked at this point.
		JSONObject result= new JSONObject();
		try {
			result.put("msg", "初始化成功！");
			moduleContext.success(result, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 上传文件相关接口
	 */
	
	/**
	 * 普通同步上传
	 * @param moduleContext
	 */
	public ModuleResult jsmethod_uploadSync(UZModuleContext moduleContext){
		// Runs oss.putObject on the calling thread and returns the JSON directly. Here "code" is a
		// boolean: true on success, false on any failure. The async methods use numeric codes 412,
		// 404 and 500 instead.
		JSONObject result=new JSONObject();
		String filePath=makeRealPath(moduleContext.optString("file"));	//上传文件（本地路径）
		String fileName=moduleContext.optString("name");	//上传文件名
		// "crc" in any letter case turns on CRC64 checking; any other value leaves the request's
		// default setting.
		String verify=moduleContext.optString("verify").toUpperCase();
		String toBucketName=moduleContext.optString("bucketName");
		// An empty bucketName option falls back to the bucket stored by init.
		if("".equals(toBucketName)){
			toBucketName=bucketName;
		}
		// The file path and the object name are both required. The check runs on the path after
		// makeRealPath has converted it.
		if("".equals(filePath)||"".equals(fileName)){
			try {
				result.put("code", false);
				result.put("msg", "参数设置不正确！");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return new ModuleResult(result);
		}
		// The local file must exist before the request is built. A missing file returns code false
		// with "文件不存在！" and never reaches the SDK.
		File file=new File(filePath);
		if(!file.exists()){
			try {
				result.put("code", false);
				result.put("msg", "文件不存在！");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return new ModuleResult(result);
		}
		
        
        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest(toBucketName, fileName, filePath);
        if(verify.equals("CRC")){
        	// CRC64 asks the SDK to compare checksums for the transfer; a mismatch surfaces as one
        	// of the exceptions caught below.
        	put.setCRC64(OSSRequest.CRC64Config.YES);
        }
        
        try {
            PutObjectResult putResult = oss.putObject(put);
            try {
				result.put("code", true);
				result.put("requestId", putResult.getRequestId());
				// The returned ETag carries surrounding double quotes, which are removed. For
				// example, "\"abc\"" becomes abc.
				result.put("ETag", putResult.getETag().replace("\"", ""));
			} catch (JSONException e) {
				e.printStackTrace();
			}
        } catch (ClientException e) {
        	try {
				result.put("code", false);
				result.put("msg", "异常："+e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
            e.printStackTrace();
        } catch (ServiceException e) {
        	try {
				result.put("code", false);
				result.put("serverErrorCode", e.getErrorCode());
				result.put("msg", "异常："+e.getRawMessage());
	    		result.put("requestId", e.getRequestId());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
        }
        return new ModuleResult(result);
	}
	
	/**
	 * 普通异步上传
	 * @param moduleContext
	 */
	public void jsmethod_upload(final UZModuleContext moduleContext){
		// The async upload replies through callbacks: 412 for missing options, 404 for a missing
		// file, then progress replies, and finally either a complete reply or a 500 error.
		String filePath=makeRealPath(moduleContext.optString("file"));	//上传文件（本地路径）
		String fileName=moduleContext.optString("name");	//上传文件名
		String verify=moduleContext.optString("verify").toUpperCase();
		String toBucketName=moduleContext.optString("bucketName");
		if("".equals(toBucketName)){
			toBucketName=bucketName;
		}
		if("".equals(filePath)||"".equals(fileName)){
			JSONObject ret= new JSONObject();
			try {
				ret.put("code", 412);
				ret.put("msg", "参数设置不正确！");
				moduleContext.error(null, ret, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return ;
		}
		// The existence check runs on the calling thread before any network work, so a bad path
		// fails right away with code 404.
		File file=new File(filePath);
		if(!file.exists()){
			JSONObject ret=new JSONObject();
        	try {
				ret.put("code", 404);
				ret.put("msg", "文件不存在！");
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	moduleContext.error(null, ret, true);
			return ;
		}
        
        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest(toBucketName, fileName, filePath);
        if(verify.equals("CRC")){
        	put.setCRC64(OSSRequest.CRC64Config.YES);
        }
    
        // 设置进度回调
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
            	JSONObject ret=new JSONObject();
            	try {
    				ret.put("oper", "progress");
    				DecimalFormat df=new DecimalFormat("0.00%");
    				ret.put("progress", df.format((double)currentSize/totalSize));
    				moduleContext.success(ret, false);
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
            }
        });
        
        // The put runs in the background; exactly one of onSuccess or onFailure follows the
        // progress replies.
        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
            	JSONObject ret=new JSONObject();
            	try {
					ret.put("oper", "complete");
					ret.put("requestId", result.getRequestId());
					ret.put("ETag", result.getETag().replace("\"", ""));
					moduleContext.success(ret, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
            	// 请求异常
            	String info = "Error:";
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                	clientExcepion.printStackTrace();
                    info = info + "clientException:" + clientExcepion.getMessage(); 
                }
                if (serviceException != null) {
                    // 服务异常
                	info = info +  "ServiceException:" + serviceException.getMessage();
                }
                JSONObject ret=new JSONObject();
                try {
    				ret.put("code", 500);
    				ret.put("msg", info);
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
                moduleContext.error(null, ret, true);
            }
        });
	}
	
	/**
	 * 秒传或断点续传
	 * @param moduleContext
	 */
	public void jsmethod_resumableUpload(final UZModuleContext moduleContext){
		// Supports resumable upload: the SDK keeps transfer records in a fixed module directory,
		// so a repeated call for the same file and key can continue from the recorded state. The
		// replies follow the same codes as jsmethod_upload.
		String filePath=makeRealPath(moduleContext.optString("file"));	//上传文件（本地路径）
		String fileName=moduleContext.optString("name");	//上传文件名
		String fileRecorderDirectory=makeRealPath("fs://oss_record");
		File dir=new File(fileRecorderDirectory);
        // The directory is created before the options are validated, so even a rejected call
        // leaves it in place.
        if (!dir.exists()) {
            //this will create a folder for resumable transfer record
        	dir.mkdirs();
        }
		String verify=moduleContext.optString("verify").toUpperCase();
		String toBucketName=moduleContext.optString("bucketName");
		if("".equals(toBucketName)){
			toBucketName=bucketName;
		}
		if("".equals(filePath)||"".equals(fileName)){
			JSONObject ret= new JSONObject();
			try {
				ret.put("code", 412);
				ret.put("msg", "参数设置不正确！");
				moduleContext.error(null, ret, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return ;
		}
		File file=new File(filePath);
		if(!file.exists()){
			JSONObject ret=new JSONObject();
        	try {
				ret.put("code", 404);
				ret.put("msg", "文件不存在！");
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	moduleContext.error(null, ret, true);
			return ;
		}
        // 构造上传请求
        ResumableUploadRequest put = new ResumableUploadRequest(toBucketName, fileName, filePath, fileRecorderDirectory);
        if(verify.equals("CRC")){
        	put.setCRC64(OSSRequest.CRC64Config.YES);
        }
    
        // 设置进度回调
        put.setProgressCallback(new OSSProgressCallback<ResumableUploadRequest>() {
            @Override
            public void onProgress(ResumableUploadRequest request, long currentSize, long totalSize) {
            	JSONObject ret=new JSONObject();
            	try {
    				ret.put("oper", "progress");
    				DecimalFormat df=new DecimalFormat("0.00%");
    				// Same formatting as the plain upload, for example 1 of 4 bytes gives
    				// "25.00%".
    				ret.put("progress", df.format((double)currentSize/totalSize));
    				moduleContext.success(ret, false);
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
            }
        });
        oss.asyncResumableUpload(put, new OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult>() {
            @Override
            public void onSuccess(ResumableUploadRequest request, ResumableUploadResult result) {
            	JSONObject ret=new JSONObject();
            	try {
					// The complete reply for a resumable upload carries only the request id, with
					// no ETag.
					ret.put("oper", "complete");
					ret.put("requestId", result.getRequestId());
					moduleContext.success(ret, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }

            @Override
            public void onFailure(ResumableUploadRequest request, ClientException clientExcepion, ServiceException serviceException) {
            	// 请求异常
            	String info = "Error:";
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                	clientExcepion.printStackTrace();
                    info = info + "clientException:" + clientExcepion.getMessage(); 
                }
                if (serviceException != null) {
                    // 服务异常
                	info = info +  "ServiceException:" + serviceException.getMessage();
                }
                JSONObject ret=new JSONObject();
                try {
    				ret.put("code", 500);
    				ret.put("msg", info);
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
                moduleContext.error(null, ret, true);
            }
        });
	}
	
	/**
	 * 获取文件相关接口
	 */
	
	/**
	 * 普通下载
	 * @param moduleContext
	 */
	public void jsmethod_getObject(final UZModuleContext moduleContext){
		// Downloads an object to the local path saveAs. While the bytes are written, progress
		// replies are sent, and then a complete reply with the path and the object metadata.
		String objectKey=moduleContext.optString("objectKey");
		String saveAs=moduleContext.optString("saveAs");
		// A non-empty process string is sent as the x-oss-process parameter, so the file saved is
		// the processed result.
		String process=moduleContext.optString("process");
		String verify=moduleContext.optString("verify").toUpperCase();
		String toBucketName=moduleContext.optString("bucketName");
		if("".equals(toBucketName)){
			toBucketName=bucketName;
		}
		// The object key and the target path are both required; makeRealPath is applied only after
		// this check.
		if("".equals(objectKey)||"".equals(saveAs)){
			JSONObject ret= new JSONObject();
			try {
				ret.put("code", 412);
				ret.put("msg", "参数设置不正确！");
				moduleContext.error(null, ret, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return ;
		}
		// Declared final so the anonymous callback can read it.
		final String realPath=makeRealPath(saveAs);
        GetObjectRequest get = new GetObjectRequest(toBucketName, objectKey);
        if(verify.equals("CRC")){
        	get.setCRC64(OSSRequest.CRC64Config.YES);
        }
        if(!"".equals(process)){
        	get.setxOssProcess(process);
        }
     // 异步获取
        oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
               // 请求成功
            	long max = result.getContentLength();
            	InputStream in = result.getObjectContent();
            	
            	FileOutputStream fout=null;
				try {
					// The content is copied in chunks of up to 2048 bytes, and a progress reply
					// follows every chunk.
					byte[] b = new byte[2048];
					long count = 0;
    				int tmp;
    				File file=new File(realPath);
    				// An existing file is not deleted; FileOutputStream opened without append
    				// truncates it before writing.
    				if(!file.exists()){
    					file.createNewFile();
    				}
    				// One JSON object is reused for every chunk; its progress key is overwritten
    				// each time.
    				JSONObject ret=new JSONObject();
    				fout = new FileOutputStream(file);
    				while ((tmp = in.read(b)) != -1) {
    					fout.write(b, 0, tmp);
    					count += tmp;
    					ret.put("oper", "progress");
        				DecimalFormat df=new DecimalFormat("0.00%");
        				// For example, after 4096 of 8192 bytes, count/max is 0.5, which gives
        				// "50.00%".
        				ret.put("progress", df.format((double)count/max));
        				moduleContext.success(ret, false);
    				}   				
    				// The stream is closed before the complete reply so that the file is fully
    				// written when the page reads it. The second close in finally has no further
    				// effect.
    				fout.close();
    				
    				JSONObject success=new JSONObject();
    				success.put("oper", "complete");
    				success.put("path", realPath);
        			success.put("contentLength", max);
        			success.put("contentType", result.getMetadata().getContentType());
        			success.put("ETag", result.getMetadata().getETag().replace("\"", ""));
        			// dateFormat renders in the device's default time zone as "yyyy/MM/dd
        			// HH:mm:ss". Each SDK callback thread has its own instance.
        			success.put("lastModified", dateFormat.get().format(result.getMetadata().getLastModified()));
        			moduleContext.success(success, true);
				} catch (IOException e) {
					e.printStackTrace();
					JSONObject ret=new JSONObject();
				    try {
						ret.put("code", 500);
						ret.put("msg", e.getMessage());
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				    moduleContext.error(null, ret, true);
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					try {
						if(fout!=null){
							fout.close();
						}
						// The object stream is closed whether the copy succeeded or failed.
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // 请求异常
            	String info = "Error:";
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                	clientExcepion.printStackTrace();
                    info = info + "clientException:" + clientExcepion.getMessage(); 
                }
                if (serviceException != null) {
                    // 服务异常
                	info = info +  "ServiceException:" + serviceException.getMessage();
                }
                JSONObject ret=new JSONObject();
                try {
    				ret.put("code", 500);
    				ret.put("msg", info);
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
                moduleContext.error(null, ret, true);
            }
        });
	}
	
	/**
	 * 获取文件信息
	 * @param moduleContext
	 */
	public void jsmethod_getHead(final UZModuleContext moduleContext){
		// Fetches only the object's metadata with a HEAD request and replies with size, type,
		// unquoted ETag and last-modified time.
		String objectKey=moduleContext.optString("objectKey");
		String toBucketName=moduleContext.optString("bucketName");
		if("".equals(toBucketName)){
			toBucketName=bucketName;
		}
		if("".equals(objectKey)){
			JSONObject ret= new JSONObject();
			try {
				ret.put("code", 412);
				ret.put("msg", "参数设置不正确！");
				moduleContext.error(null, ret, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return ;
		}
        // The object key is the only required option; an empty bucket falls back to the default.
        HeadObjectRequest head = new HeadObjectRequest(toBucketName, objectKey);
        // 异步执行
        oss.asyncHeadObject(head, new OSSCompletedCallback<HeadObjectRequest, HeadObjectResult>() {

        	
			@Override
			public void onSuccess(HeadObjectRequest request,
					HeadObjectResult result) {
				JSONObject ret = new JSONObject();
    			try {
    				ret.put("oper", "success");
    				ret.put("contentLength", result.getMetadata().getContentLength());
        			ret.put("contentType", result.getMetadata().getContentType());
        			ret.put("ETag", result.getMetadata().getETag().replace("\"", ""));
        			// The time is rendered as yyyy/MM/dd HH:mm:ss through this thread's own
        			// formatter.
        			ret.put("lastModified", dateFormat.get().format(result.getMetadata().getLastModified()));
    				moduleContext.success(ret, true);
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}	
			}

			
			@Override
			public void onFailure(HeadObjectRequest request,
					ClientException clientExcepion, ServiceException serviceException) {
				// 请求异常
            	String info = "Error:";
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                	clientExcepion.printStackTrace();
                    info = info + "clientException:" + clientExcepion.getMessage(); 
                }
                if (serviceException != null) {
                    // 服务异常
                	info = info +  "ServiceException:" + serviceException.getMessage();
                }
                JSONObject ret=new JSONObject();
                try {
    				ret.put("code", 500);
    				ret.put("msg", info);
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
                moduleContext.error(null, ret, true);
			}
		});
	}
	
	/**
	 * 判断文件是否存在
	 * @param moduleContext
	 */
	public void jsmethod_exist(UZModuleContext moduleContext){
		// Blocks in doesObjectExist on the calling thread but still replies through callbacks. A
		// missing object is a success with exist false, not an error.
		String objectKey=moduleContext.optString("objectKey");
		String toBucketName=moduleContext.optString("bucketName");
		// Here the key is checked before the bucket fallback; the order does not change the
		// outcome.
		if("".equals(objectKey)){
			JSONObject ret= new JSONObject();
			try {
				ret.put("code", 412);
				ret.put("msg", "参数设置不正确！");
				moduleContext.error(null, ret, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return ;
		}
		if("".equals(toBucketName)){
			toBucketName=bucketName;
		}
	    // 验证对象是否存在
    	try {
			// The SDK answers with a boolean, and both outcomes reply with oper "success".
			if (oss.doesObjectExist(toBucketName, objectKey)) {
				JSONObject ret= new JSONObject();
				try {
					ret.put("oper", "success");
					ret.put("exist", true);
					moduleContext.success(ret, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				JSONObject ret= new JSONObject();
				try {
					ret.put("oper", "success");
					ret.put("exist", false);
					moduleContext.success(ret, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}			
		} catch (ClientException e) {
			// Client failures report getMessage.
			String info="ClientException:"+e.getMessage();
			JSONObject ret= new JSONObject();
			try {
				ret.put("code", 500);
				ret.put("msg", info);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			moduleContext.error(null, ret, true);
		} catch (ServiceException e) {
			// Service failures report getRawMessage, the server's own error text.
			String info="ServiceException:"+e.getRawMessage();
			JSONObject ret= new JSONObject();
			try {
				ret.put("code", 500);
				ret.put("msg", info);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			moduleContext.error(null, ret, true);
		}
	}
	
	/**
	 * 删除文件
	 * @param moduleContext
	 */
	public void jsmethod_delete(final UZModuleContext moduleContext){
		// Deletes one object in the background and replies with deleted true on success.
		String objectKey=moduleContext.optString("objectKey");
		String toBucketName=moduleContext.optString("bucketName");
		if("".equals(objectKey)){
			JSONObject ret= new JSONObject();
			try {
				ret.put("code", 412);
				ret.put("msg", "参数设置不正确！");
				moduleContext.error(null, ret, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return ;
		}
		if("".equals(toBucketName)){
			toBucketName=bucketName;
		}
        // Only the object key is required; the bucket falls back to the default.
        DeleteObjectRequest delete = new DeleteObjectRequest(toBucketName, objectKey);
        // 异步删除
        oss.asyncDeleteObject(delete, new OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult>() {
            @Override
            public void onSuccess(DeleteObjectRequest request, DeleteObjectResult result) {
            	JSONObject ret = new JSONObject();
            	try {
					ret.put("oper", "success");
					ret.put("deleted", true);
					moduleContext.success(ret, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }

            // Unlike the upload callbacks, client and service failures are reported separately,
            // with one error callback for each non-null exception.
            @Override
            public void onFailure(DeleteObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // 请求异常
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    String info="ClientException:"+clientExcepion.getMessage();
        			JSONObject ret= new JSONObject();
        			try {
        				ret.put("code", 500);
        				ret.put("msg", info);
        			} catch (JSONException e1) {
        				e1.printStackTrace();
        			}
        			moduleContext.error(null, ret, true);
                }
                if (serviceException != null) {
                    // 服务异常
                	String info="ServiceException:"+serviceException.getMessage();
                    JSONObject ret= new JSONObject();
        			try {
        				ret.put("code", 500);
        				ret.put("msg", info);
        			} catch (JSONException e1) {
        				e1.printStackTrace();
        			}
        			moduleContext.error(null, ret, true);
                }
            }
        });
	}
	
	/**
	 * 其他接口
	 */
	
	/**
	 * 获取文件列表
	 * @param moduleContext
	 */
	public void jsmethod_listObjects(final UZModuleContext moduleContext){
		String prefix = moduleContext.optString("prefix"); //filter with prefix 为文件路径前缀
        // A missing or non-positive maxKeys is replaced by 100 further down.
        int number = moduleContext.optInt("maxKeys"); //max number of files in result 数量
        String toBucketName=moduleContext.optString("bucketName");
        String marker = moduleContext.optString("marker"); //next marker to start search
        String delimiter = moduleContext.optString("delimiter");
        // current true overrides any delimiter option with "/", so only one directory level is
        // listed.
        if(moduleContext.optBoolean("current", false)){
        	delimiter="/";
        }
	    //filter with delimiter, 只会从当前层开始，有子文件夹只会返回commonPrifix
        if("".equals(toBucketName)){
			toBucketName=bucketName;
		}
        // Marker, prefix and delimiter are set only when non-empty, so empty options leave the SDK
        // defaults in place.
        ListObjectsRequest listObjects = new ListObjectsRequest(toBucketName);
        if(!"".equals(marker)){
        	listObjects.setMarker(marker);
        }
        if(!"".equals(prefix)){
        	listObjects.setPrefix(prefix);
        }
        if(!"".equals(delimiter)){
        	listObjects.setDelimiter(delimiter);
        }
        // For example, maxKeys 0 or -5 requests 100 keys, and maxKeys 30 requests 30.
        listObjects.setMaxKeys(number<=0?100:number);
        // 异步执行
        oss.asyncListObjects(listObjects, new OSSCompletedCallback<ListObjectsRequest, ListObjectsResult>() {
            @Override
            public void onSuccess(ListObjectsRequest request, ListObjectsResult result) {
            	// 遍历所有Object
            	JSONObject ret = new JSONObject();
            	try {
					ret.put("oper", "success");
					Collection<JSONObject> objs=new ArrayList<JSONObject>();
					// Common prefixes are added first, as directory entries that have only key and
					// isDir fields.
					for (String commonPrefix : result.getCommonPrefixes()) {
						JSONObject obj=new JSONObject();
						obj.put("key", commonPrefix);
						obj.put("isDir", true);
						objs.add(obj);
	                }
					for (int i=0;i<result.getObjectSummaries().size();i++) {
						JSONObject obj=new JSONObject();
						String key=result.getObjectSummaries().get(i).getKey();
						obj.put("key", key);
						// An object whose key ends in "/" is also marked as a directory; any other
						// key is marked as a file.
						if(key.endsWith("/")){
	                		obj.put("isDir", true);
	                	}else{
	                		obj.put("isDir", false);
	                	}
						obj.put("size", result.getObjectSummaries().get(i).getSize());
						// status holds the object summary's type as the SDK returns it.
						obj.put("status", result.getObjectSummaries().get(i).getType());
						obj.put("ETag", result.getObjectSummaries().get(i).getETag().replace("\"", ""));
						obj.put("lastModified", dateFormat.get().
								format(result.getObjectSummaries().get(i).getLastModified()));
						objs.add(obj);
	                }
					ret.put("objects", new JSONArray(objs));
					// length counts object summaries only, not prefixes. For example, 2 prefixes
					// and 3 objects give 5 entries in objects but a length of 3.
					ret.put("length",result.getObjectSummaries().size());
					// The next marker from this page is returned so the page can pass it back as
					// the marker option to fetch the following page.
					ret.put("marker", result.getNextMarker());
					moduleContext.success(ret, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
            	
            }

            @Override
            public void onFailure(ListObjectsRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // 请求异常
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    String info="ClientException:"+clientExcepion.getMessage();
        			JSONObject ret= new JSONObject();
        			try {
        				ret.put("code", 500);
        				ret.put("msg", info);
        			} catch (JSONException e1) {
        				e1.printStackTrace();
        			}
        			moduleContext.error(null, ret, true);
                }
                if (serviceException != null) {
                    // 服务异常
                	String info="ServiceException:"+serviceException.getMessage();
                	JSONObject ret= new JSONObject();
        			try {
        				ret.put("code", 500);
        				ret.put("msg", info);
        			} catch (JSONException e1) {
        				e1.printStackTrace();
        			}
        			moduleContext.error(null, ret, true);
                }
            }
        });
	}
	
	/**
	 * 复制文件到指定路径
	 * @param moduleContext
	 */
	public void jsmethod_copy(final UZModuleContext moduleContext){
		// The bucketName option names the source here, and the target is given by toBucketName and
		// toObjectKey.
		String srcBucketName=moduleContext.optString("bucketName");
		String srcObjectKey=moduleContext.optString("objectKey");
		String toBucketName=moduleContext.optString("toBucketName");
		String toObjectKey=moduleContext.optString("toObjectKey");
		if("".equals(srcObjectKey)){
			JSONObject ret= new JSONObject();
			try {
				ret.put("code", 412);
				ret.put("msg", "参数设置不正确！");
				moduleContext.error(null, ret, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return ;
		}
		// Defaults chain in this order: the source bucket falls back to the default bucket, the
		// target bucket to the source bucket, and the target key to the source key. For example,
		// only objectKey "a.txt" copies a.txt onto itself in the default bucket.
		if("".equals(srcBucketName)){
			srcBucketName=bucketName;
		}
		if("".equals(toBucketName)){
			toBucketName=srcBucketName;
		}
		if("".equals(toObjectKey)){
			toObjectKey=srcObjectKey;
		}
		// The copy runs on the server, so no object data passes through the device.
		CopyObjectRequest copy = new CopyObjectRequest(srcBucketName, srcObjectKey, toBucketName, toObjectKey);
        // 异步复制
        oss.asyncCopyObject(copy, new OSSCompletedCallback<CopyObjectRequest, CopyObjectResult>() {
            @Override
            public void onSuccess(CopyObjectRequest request, CopyObjectResult result) {
            	JSONObject ret=new JSONObject();
            	try {
					ret.put("oper", "success");
					ret.put("result", true);
					moduleContext.success(ret, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }

            @Override
            public void onFailure(CopyObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // 请求异常
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    String info="ClientException:"+clientExcepion.getMessage();
        			JSONObject ret= new JSONObject();
        			try {
        				ret.put("code", 500);
        				ret.put("msg", info);
        			} catch (JSONException e1) {
        				e1.printStackTrace();
        			}
        			moduleContext.error(null, ret, true);
                }
                if (serviceException != null) {
                    // 服务异常
                	String info="ServiceException:"+serviceException.getMessage();
                	JSONObject ret= new JSONObject();
        			try {
        				ret.put("code", 500);
        				ret.put("msg", info);
        			} catch (JSONException e1) {
        				e1.printStackTrace();
        			}
        			moduleContext.error(null, ret, true);
                }
            }
        });
	}
	
	/**
	 * 新建空间（bucket）
	 * @param moduleContext
	 */
	public void jsmethod_createBucket(final UZModuleContext moduleContext){
		// Creates a bucket whose name is required and must be given explicitly; there is no
		// fallback to the default bucket.
		String toBucketName=moduleContext.optString("bucketName");
		// The acl is lower-cased, so "Public-Read" matches "public-read".
		String acl=moduleContext.optString("acl").toLowerCase();
		if("".equals(toBucketName)){
			JSONObject ret= new JSONObject();
			try {
				ret.put("code", 412);
				ret.put("msg", "参数设置不正确！");
				moduleContext.error(null, ret, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return ;
		}
		CreateBucketRequest cbr = new CreateBucketRequest(toBucketName);
		// An empty or unknown acl falls to default and creates a private bucket.
		switch (acl) {
		case "private":
			cbr.setBucketACL(CannedAccessControlList.Private);
			break;
		case "public-read":
			cbr.setBucketACL(CannedAccessControlList.PublicRead);
			break;
		case "public-read-write":
			cbr.setBucketACL(CannedAccessControlList.PublicReadWrite);
			break;
		default:
			cbr.setBucketACL(CannedAccessControlList.Private);
			break;
		}
		
		// 异步创建bucket
		oss.asyncCreateBucket(cbr, new OSSCompletedCallback<CreateBucketRequest, CreateBucketResult>() {
			@Override
			public void onSuccess(CreateBucketRequest request, CreateBucketResult result) {
				JSONObject ret=new JSONObject();
				try {
					ret.put("oper", "success");
					ret.put("result", true);
					moduleContext.success(ret, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(CreateBucketRequest request, ClientException clientExcepion, ServiceException serviceException) {
				// 请求异常
				if (clientExcepion != null) {
					// 本地异常如网络异常等
					String info="ClientException:"+clientExcepion.getMessage();
				    JSONObject ret= new JSONObject();
					try {
						ret.put("code", 500);
						ret.put("msg", info);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					moduleContext.error(null, ret, true);
				}
				if (serviceException != null) {
					// 服务异常
					String info="ServiceException:"+serviceException.getMessage();
					JSONObject ret= new JSONObject();
					try {
						ret.put("code", 500);
						ret.put("msg", info);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					moduleContext.error(null, ret, true);
				}
			}
		});	
	}
	
	/**
	 * 获取文件访问地址
	 * @param moduleContext
	 */
	public void jsmethod_url(final UZModuleContext moduleContext){
		// Builds a signed GET URL for an object and replies with it. The object key is not checked
		// for emptiness here.
		String objectKey=moduleContext.optString("objectKey");
		// The expiry is given in seconds; the default of 60*60 is 3600.
		long expired=moduleContext.optLong("expired",60*60);	// 签名过期时间默认为1小时。
		String process=moduleContext.optString("process");
		String toBucketName=moduleContext.optString("bucketName");
		if("".equals(toBucketName)){
			toBucketName=bucketName;
		}
		GeneratePresignedUrlRequest request = new GeneratePresignedUrlRequest(toBucketName, objectKey, expired, HttpMethod.GET);
		// A non-empty process string is included in the signed URL, so it covers the processed
		// result.
		if(!"".equals(process)){
			request.setProcess(process);	
		}
		try {
			// The URL is computed on the calling thread; failures arrive as ClientException and
			// are reported as code 500.
			String url = oss.presignConstrainedObjectURL(request);
			JSONObject ret=new JSONObject();
			try {
				ret.put("url", url);
				moduleContext.success(ret, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (ClientException e) {
			String info="ClientException:"+e.getMessage();
			JSONObject ret= new JSONObject();
			try {
				ret.put("code", 500);
				ret.put("msg", info);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			moduleContext.error(null, ret, true);
		}
	}
	
	/**
	 * 获取文件文档预览地址
	 * @param moduleContext
	 */
	public void jsmethod_previewDoc(final UZModuleContext moduleContext){
		// Builds a signed URL that uses the fixed document preview process and replies with both
		// the URL and the process string that was used.
		String objectKey=moduleContext.optString("objectKey");
		int copy=moduleContext.optInt("copy",0);
		long expired=moduleContext.optLong("expired",60*60);	// 签名过期时间默认为1小时。
		String process="imm/previewdoc";
		// Only copy equal to 1 adds the option. For example, copy 1 gives "imm/previewdoc,copy_1",
		// while 0 or 2 leave "imm/previewdoc".
		if(copy==1){
			process=process+",copy_1";
		}
		String toBucketName=moduleContext.optString("bucketName");
		if("".equals(toBucketName)){
			toBucketName=bucketName;
		}
		GeneratePresignedUrlRequest request = new GeneratePresignedUrlRequest(toBucketName, objectKey, expired, HttpMethod.GET);
		request.setProcess(process);
		try {
			String url = oss.presignConstrainedObjectURL(request);
			JSONObject ret=new JSONObject();
			try {
				ret.put("url", url);
				ret.put("process", process);
				moduleContext.success(ret, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (ClientException e) {
			String info="ClientException:"+e.getMessage();
			JSONObject ret= new JSONObject();
			try {
				ret.put("code", 500);
				ret.put("msg", info);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			moduleContext.error(null, ret, true);
		}
	}
	
	/**
	 * 获取文件人脸识别信息
	 * @param moduleContext
	 */
	public void jsmethod_detectFace(final UZModuleContext moduleContext){
		// Fetches the object through the imm/detectface process and replies with the response body
		// parsed as a JSON object under "result".
		String objectKey=moduleContext.optString("objectKey");
		String toBucketName=moduleContext.optString("bucketName");
		if("".equals(toBucketName)){
			toBucketName=bucketName;
		}
		// Only the process string differs from jsmethod_tagImage; the reading and error handling
		// are the same.
		final GetObjectRequest get = new GetObjectRequest(toBucketName, objectKey);
		get.setxOssProcess("imm/detectface");
		
		oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
			@Override
			public void onSuccess(GetObjectRequest request, GetObjectResult result) {
				// 请求成功
				InputStream in = result.getObjectContent();
				ByteArrayOutputStream body=new ByteArrayOutputStream();
				
				try {
					// The whole body is buffered in memory before it is parsed, in chunks of up to
					// 4096 bytes.
					byte[] b = new byte[4096];
					int read = 0;
					while((read = in.read(b))!=-1){
						body.write(b, 0, read);
					} 
					try {
						JSONObject success=new JSONObject();
						success.put("oper", "complete");
						// The bytes are decoded with the platform's default charset, and the body
						// must be a single JSON object, not an array.
						success.put("result", new JSONObject(body.toString()));
						moduleContext.success(success,true);
					} catch (Exception e) {
						e.printStackTrace();
						JSONObject ret= new JSONObject();
						try {
							ret.put("code", 500);
							ret.put("msg", e.getMessage());
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						moduleContext.error(null, ret, true);
					}					
				} catch (IOException e) {
					e.printStackTrace();
					JSONObject ret= new JSONObject();
					try {
						ret.put("code", 500);
						ret.put("msg", e.getMessage());
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					moduleContext.error(null, ret, true);
				} finally {
					try {
						// The object stream is closed on every path, whether reading succeeded or
						// failed.
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			@Override
			public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
				// 请求异常
				String info = "Error:";
				if (clientExcepion != null) {
					// 本地异常如网络异常等
					clientExcepion.printStackTrace();
					info = info + "clientException:" + clientExcepion.getMessage(); 
				}
				if (serviceException != null) {
					// 服务异常
					info = info +  "ServiceException:" + serviceException.getMessage();
				}
				JSONObject ret= new JSONObject();
				try {
					ret.put("code", 500);
					ret.put("msg", info);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				moduleContext.error(null, ret, true);
			}
		});
	}
	
	/**
	 * 获取文件图像标签
	 * @param moduleContext
	 */
	public void jsmethod_tagImage(final UZModuleContext moduleContext){
		// Same flow as jsmethod_detectFace, but it requests the imm/tagimage process; the body is
		// parsed as one JSON object and replied under "result".
		String objectKey=moduleContext.optString("objectKey");
		String toBucketName=moduleContext.optString("bucketName");
		if("".equals(toBucketName)){
			toBucketName=bucketName;
		}
		final GetObjectRequest get = new GetObjectRequest(toBucketName, objectKey);
		// The process string replaces the object content in the response with the service's JSON
		// output.
		get.setxOssProcess("imm/tagimage");
		
		oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
			@Override
			public void onSuccess(GetObjectRequest request, GetObjectResult result) {
				// 请求成功
				InputStream in = result.getObjectContent();
				ByteArrayOutputStream body=new ByteArrayOutputStream();
				
				try {
					byte[] b = new byte[4096];
					int read = 0;
					while((read = in.read(b))!=-1){
						body.write(b, 0, read);
					} 
					try {
						JSONObject success=new JSONObject();
						success.put("oper", "complete");
						// A body that is not a JSON object throws here, and the catch below
						// reports it as a code 500 error.
						success.put("result", new JSONObject(body.toString()));
						moduleContext.success(success,true);
					} catch (Exception e) {
						e.printStackTrace();
						JSONObject ret= new JSONObject();
						try {
							ret.put("code", 500);
							ret.put("msg", e.getMessage());
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						moduleContext.error(null, ret, true);
					}					
				} catch (IOException e) {
					e.printStackTrace();
					JSONObject ret= new JSONObject();
					try {
						ret.put("code", 500);
						ret.put("msg", e.getMessage());
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					moduleContext.error(null, ret, true);
				} finally {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			@Override
			public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
				// 请求异常
				String info = "Error:";
				if (clientExcepion != null) {
					// 本地异常如网络异常等
					clientExcepion.printStackTrace();
					info = info + "clientException:" + clientExcepion.getMessage(); 
				}
				if (serviceException != null) {
					// 服务异常
					info = info +  "ServiceException:" + serviceException.getMessage();
				}
				JSONObject ret= new JSONObject();
				try {
					ret.put("code", 500);
					ret.put("msg", info);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				moduleContext.error(null, ret, true);
			}
		});
	}
}
