/*
 * Adapts the native secure-network module to promise-returning calls for one uniCloud space. Each
 * method builds an options object holding the call's arguments and success/fail callbacks, hands
 * it to getNativeSecureNetworkManager(), and settles its promise from whichever callback fires.
 * The native success value becomes the resolved result as is. The code enforces no call order
 * between the methods.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.wrapUTSPromise
import uts.sdk.modules.DCloudUniSecureNetwork.DecryptOptions
import uts.sdk.modules.DCloudUniSecureNetwork.EncryptGetClientKeyPayloadOptions
import uts.sdk.modules.DCloudUniSecureNetwork.EncryptOptions
import uts.sdk.modules.DCloudUniSecureNetwork.HasClientKeyOptions
import uts.sdk.modules.DCloudUniSecureNetwork.SetClientKeyOptions

/**
 * provider and spaceId are public mutable fields read through this at each call, so reassigning
 * them changes which space later calls target.
 */
open class SecureNetworkManager(
    public var provider: String,
    public var spaceId: String
) {
    public fun hasClientKey(): UTSPromise<Boolean> {
        // The native request is issued inside the promise executor, so it starts as soon as the
        // method builds its promise.
        return wrapUTSPromise(fun(): UTSPromise<Boolean>{
            return UTSPromise(fun(resolve, reject){
                getNativeSecureNetworkManager().hasClientKey(HasClientKeyOptions(spaceId = this.spaceId, provider = this.provider, success = fun(res){
                    resolve(res);
                }
                , fail = fun(err){
                    // Every native failure goes through createUniCloudError before rejecting, so
                    // all methods reject with the same error shape.
                    reject(createUniCloudError(err));
                }
                ));
            }
            );
        }
        );
    }
    public fun setClientKey(clientKey: String, key: String): UTSPromise<Boolean> {
        return wrapUTSPromise(fun(): UTSPromise<Boolean>{
            return UTSPromise(fun(resolve, reject){
                // Both clientKey and key go to the native side together with the space identity,
                // and the promise resolves with the Boolean the native success callback reports.
                getNativeSecureNetworkManager().setClientKey(SetClientKeyOptions(spaceId = this.spaceId, provider = this.provider, clientKey = clientKey, key = key, success = fun(res){
                    resolve(res);
                }
                , fail = fun(err){
                    reject(createUniCloudError(err));
                }
                ));
            }
            );
        }
        );
    }
    public fun encryptGetClientKeyPayload(data: UTSJSONObject): UTSPromise<UTSJSONObject> {
        return wrapUTSPromise(fun(): UTSPromise<UTSJSONObject>{
            return UTSPromise(fun(resolve, reject){
                // Unlike the other methods, this one sends no spaceId or provider, only the data
                // object.
                getNativeSecureNetworkManager().encryptGetClientKeyPayload(EncryptGetClientKeyPayloadOptions(data = data, success = fun(res){
                    resolve(res);
                }
                , fail = fun(err){
                    reject(createUniCloudError(err));
                }
                ));
            }
            );
        }
        );
    }
    public fun encrypt(data: UTSJSONObject): UTSPromise<UTSJSONObject> {
        return wrapUTSPromise(fun(): UTSPromise<UTSJSONObject>{
            return UTSPromise(fun(resolve, reject){
                // The object is serialized with JSON.stringify first because EncryptOptions takes
                // data as a string, yet the encrypted result resolves as a UTSJSONObject.
                getNativeSecureNetworkManager().encrypt(EncryptOptions(data = JSON.stringify(data), spaceId = this.spaceId, provider = this.provider, success = fun(res){
                    resolve(res);
                }
                , fail = fun(err){
                    reject(createUniCloudError(err));
                }
                ));
            }
            );
        }
        );
    }
    public fun decrypt(data: String, key: String): UTSPromise<UTSJSONObject> {
        return wrapUTSPromise(fun(): UTSPromise<UTSJSONObject>{
            return UTSPromise(fun(resolve, reject){
                // decrypt takes data as a string already, so nothing is serialized here, and key
                // travels alongside the space identity.
                getNativeSecureNetworkManager().decrypt(DecryptOptions(data = data, key = key, spaceId = this.spaceId, provider = this.provider, success = fun(res){
                    resolve(res);
                }
                , fail = fun(err){
                    reject(createUniCloudError(err));
                }
                ));
            }
            );
        }
        );
    }
}
