/*
 * Does all of its work in the constructor, which KrbAsReq.getReply calls with the reply bytes and
 * the nonce and client it put into the request. The bytes are decoded into a message; a KRB-ERROR
 * is thrown as a KrbException carrying the KDC's code and text. An AS-REP has its encrypted part
 * decrypted with the client's key and is then checked against the request. getCreds returns the
 * credentials built from the checked reply.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.nio.ByteBuffer;

import org.apache.kerby.kerberos.kerb.KrbCodec;
import org.apache.kerby.kerberos.kerb.KrbErrorCode;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.type.base.KeyUsage;
import org.apache.kerby.kerberos.kerb.type.base.KrbError;
import org.apache.kerby.kerberos.kerb.type.base.KrbMessage;
import org.apache.kerby.kerberos.kerb.type.kdc.AsRep;
import org.apache.kerby.kerberos.kerb.type.kdc.EncAsRepPart;

/**
 * A KDC's reply to an AS-REQ: a KRB-ERROR is a KrbException with its error code; an AS-REP is
 * decrypted, and checked against the request, into the client's credentials.
 */
public class KrbAsRep {

    private Credentials creds;

    KrbAsRep(byte[] reply, PrincipalName client, int nonce, EncryptionKey key, String password)
            throws KrbException {
        if (reply == null)
            throw new KrbException(KrbErrorCode.KRB_ERR_GENERIC.getValue(), "no reply");
        KrbMessage message;
        try {
            message = KrbCodec.decodeMessage(ByteBuffer.wrap(reply));
        } catch (Exception e) {
            // Every decoding failure, whatever its cause, is reported as a message-type error.
            throw new Asn1Exception(KrbErrorCode.KRB_AP_ERR_MSG_TYPE.getValue());
        }
        if (message instanceof KrbError) {
            KrbError error = (KrbError) message;
            throw new KrbException(error.getErrorCode().getValue(), error.getEtext());
        }
        if (!(message instanceof AsRep))
            throw new KrbException(KrbErrorCode.KRB_AP_ERR_MSG_TYPE.getValue());
        AsRep rep = (AsRep) message;
        int eType = rep.getEncryptedEncPart().getEType().getValue();
        // With no key given, the key comes from the password, the client's default salt and the
        // encryption type the KDC chose. A password therefore works for whichever requested type
        // the reply uses, while a key that was passed in must match that type exactly.
        if (key == null)
            key = new EncryptionKey(password, client.getSalt(), eType);
        else if (key.getEType() != eType)
            throw new KrbCryptoException("reply encrypted with " + EncryptedData.encTypeToString(eType)
                    + ", key of " + EncryptedData.encTypeToString(key.getEType()), false);
        EncAsRepPart part;
        try {
            byte[] plain = EncryptionHandler.decrypt(rep.getEncryptedEncPart(), key, KeyUsage.AS_REP_ENCPART);
            part = KrbCodec.decode(plain, EncAsRepPart.class);
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw new KrbCryptoException("cannot decrypt the AS-REP: " + e.getMessage(), false);
        }
        // The nonce must equal the one KrbAsReq sent, which binds this reply to that request. A
        // different nonce, or a client name other than the one asked for, is reported as
        // KRB_AP_ERR_MODIFIED.
        if (part.getNonce() != nonce)
            throw new KrbException(KrbErrorCode.KRB_AP_ERR_MODIFIED.getValue(), "nonce");
        PrincipalName cname = new PrincipalName(rep.getCname(), rep.getCrealm());
        if (!cname.equals(client))
            throw new KrbException(KrbErrorCode.KRB_AP_ERR_MODIFIED.getValue(), "client " + cname);
        // The server name, session key, flags, times and addresses come from the decrypted part,
        // so they are only as trustworthy as the key check above.
        creds = new Credentials(rep.getTicket(), cname, new PrincipalName(part.getSname(), part.getSrealm()),
                new EncryptionKey(part.getKey()), part.getFlags(), part.getAuthTime(),
                part.getStartTime(), part.getEndTime(), part.getRenewTill(), part.getCaddr());
    }

    public Credentials getCreds() {
        return creds;
    }
}
