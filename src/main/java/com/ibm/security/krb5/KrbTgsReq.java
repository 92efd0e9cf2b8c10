/*
 * Builds a Kerberos TGS request from existing credentials. The constructor checks each requested
 * KDC option bit against the matching credential flag and drops the from, renew-till and
 * additional-ticket inputs whose option bit is off. It then calls buildTgsReq and stores the ASN.1
 * encoding as the outgoing message. buildTgsReq encodes the request body and checksums it with a
 * type chosen from the session key's encryption type. It wraps that checksum in an AP request
 * built from the ticket and session key, and places that as the only pre-authentication entry.
 * send routes the message to the service principal's realm, and getReply later hands the received
 * bytes, with this request, to KrbTgsRep.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.TGSReq;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.krb5.internal.crypto.Nonce;

import java.io.IOException;
import java.net.UnknownHostException;

public class KrbTgsReq
  extends KrbKdcReq
{
  private PrincipalName clientPrincipal;
  private PrincipalName servicePrincipal;
  private TGSReq tgsRequest;
  /**
   * Set only when option bit 28 is on, and then taken from the first element of the caller's
   * additional tickets.
   */
  private Ticket additionalTicket = null;
  /**
   * Captured once per request and passed to the AP request as its time, so getCurrentTime returns
   * the same value the request was built with.
   */
  private KerberosTime currentTime;
  private int timeoutMillis = 30000;
  
  public KrbTgsReq(Credentials credentials, PrincipalName serviceName, int option)
    throws KrbException, IOException
  {
    // Delegates with a fresh default KDCOptions and null for every optional input, so buildTgsReq
    // picks the default etype list and a default till time.
    this(new KDCOptions(), credentials, serviceName, null, null, null, null, null, null, null, null);
  }
  
  public KrbTgsReq(KDCOptions options, Credentials credentials, PrincipalName serviceName, KerberosTime from, KerberosTime till, KerberosTime renewTill, int[] encTypes, HostAddresses addresses, AuthorizationData authorizationData, Ticket[] additionalTickets, EncryptionKey subKey)
    throws KrbException, IOException
  {
    this.clientPrincipal = credentials.clientName;
    this.servicePrincipal = serviceName;
    this.currentTime = new KerberosTime(true);
    // A requested option bit must be matched by the listed credential flag, or construction stops
    // with KrbException(101) before anything is encoded; for example, option bit 3 with credential
    // flag 3 clear throws.
    if ((options.get(1)) && (!credentials.flags.get(1))) {
      throw new KrbException(101);
    }
    if ((options.get(2)) && (!credentials.flags.get(1))) {
      throw new KrbException(101);
    }
    if ((options.get(3)) && (!credentials.flags.get(3))) {
      throw new KrbException(101);
    }
    if ((options.get(4)) && (!credentials.flags.get(3))) {
      throw new KrbException(101);
    }
    if ((options.get(5)) && (!credentials.flags.get(5))) {
      throw new KrbException(101);
    }
    if ((options.get(8)) && (!credentials.flags.get(8))) {
      throw new KrbException(101);
    }
    // Bit 6 also needs credential flag 6; with the bit clear, any supplied from time is discarded
    // so the body carries none.
    if (options.get(6))
    {
      if (!credentials.flags.get(6)) {
        throw new KrbException(101);
      }
    }
    else if (from != null) {
      from = null;
    }
    // When bit 8 is clear, a supplied renew-till time is discarded the same way.
    if (options.get(8))
    {
      if (!credentials.flags.get(8)) {
        throw new KrbException(101);
      }
    }
    else if (renewTill != null) {
      renewTill = null;
    }
    // Bit 28 requires a non-null ticket array, and an empty array fails on the first-element read;
    // with the bit clear, any supplied array is dropped from the body.
    if (options.get(28))
    {
      if (additionalTickets == null) {
        throw new KrbException(101);
      }
      this.additionalTicket = additionalTickets[0];
    }
    else if (additionalTickets != null)
    {
      additionalTickets = null;
    }
    // The client realm goes to the authenticator, while buildTgsReq takes the body's realm from
    // the service principal.
    this.tgsRequest = buildTgsReq(options, credentials.ticket, credentials.sessionKey, this.currentTime, this.clientPrincipal, this.clientPrincipal.getRealm(), this.servicePrincipal, from, till, renewTill, encTypes, addresses, authorizationData, additionalTickets, subKey);
    this.outgoingMessage = this.tgsRequest.asn1Encode();
    if (credentials.flags.get(2)) {
      options.set(2, true);
    }
  }
  
  public String send()
    throws IOException, KrbException
  {
    String realmName = null;
    // With no service principal, a null realm is passed on to the inherited send.
    if (this.servicePrincipal != null) {
      realmName = this.servicePrincipal.getRealmString();
    }
    return send(realmName);
  }
  
  public KrbTgsRep getReply(Credentials credentials)
    throws KrbException, IOException
  {
    return new KrbTgsRep(this.inboundMessage, credentials, this);
  }
  
  KerberosTime getCurrentTime()
  {
    return this.currentTime;
  }
  
  TGSReq buildTgsReq(KDCOptions options, Ticket ticket, EncryptionKey sessionKey, KerberosTime ctime, PrincipalName clientName, Realm clientRealm, PrincipalName serviceName, KerberosTime from, KerberosTime till, KerberosTime renewTill, int[] encTypes, HostAddresses addresses, AuthorizationData authorizationData, Ticket[] additionalTickets, EncryptionKey subKey)
    throws Asn1Exception, IOException, KdcErrException, KrbApErrException, UnknownHostException, KrbCryptoException
  {
    KerberosTime tillTime = null;
    // A null end time is replaced by a default-constructed KerberosTime, because the body always
    // gets a till value.
    if (till == null) {
      tillTime = new KerberosTime();
    } else {
      tillTime = till;
    }
    int[] eTypes;
    if (encTypes == null)
    {
      try
      {
        // If the configuration lookup throws KrbException, the fixed three-entry list 16, 3, 1 is
        // used instead.
        eTypes = Config.getInstance().defaultEtype(decodeString(""));
      }
      catch (KrbException e)
      {
        eTypes = new int[3];
        eTypes[0] = 16;
        eTypes[1] = 3;
        eTypes[2] = 1;
      }
    }
    else
    {
      eTypes = encTypes;
    }
    // The joined etype names are built only when TGS debugging is on, so normal requests skip the
    // string work.
    if (Krb5Debug.on(Krb5Debug.TGS))
    {
      Krb5Debug debug = new Krb5Debug(decodeString("") + Thread.currentThread().getName() + decodeString(""));
      String eTypeNames = null;
      for (int i = 0; i < eTypes.length; i++) {
        if (i == 0) {
          eTypeNames = EncryptedData.encTypeToString(eTypes[i]);
        } else {
          eTypeNames = eTypeNames + decodeString("") + EncryptedData.encTypeToString(eTypes[i]);
        }
      }
      debug.out(Krb5Debug.TGS, decodeString("") + eTypeNames);
    }
    int eType = sessionKey.getEType();
    boolean desEncType = EncryptedData.isDesEncType(eType);
    EncryptedData encAuthorizationData = null;
    // Authorization data is encoded and encrypted under the session key with usage 4; when it is
    // null, the encrypted field stays null.
    if (authorizationData != null)
    {
      byte[] authorizationBytes = authorizationData.asn1Encode();
      encAuthorizationData = new EncryptedData(sessionKey, authorizationBytes, 4);
    }
    KDCReqBody body = new KDCReqBody(options, clientName, serviceName.getRealm(), serviceName, from, tillTime, renewTill, Nonce.value(), eTypes, addresses, encAuthorizationData, additionalTickets);
    // The checksum below is computed over this tag-12 encoding of the body.
    byte[] bodyBytes = body.asn1Encode(12);
    // Choice: etype 16 gives HMAC_SHA1_DES3; a DES etype keeps the default unless the default is
    // HMAC_SHA1_DES3 or HMAC_MD5, in which case RSA_MD5 is used; any other etype gives HMAC_MD5.
    // For example, a DES key with a default of HMAC_MD5 ends up with RSA_MD5.
    int checksumType = Checksum.CKSUMTYPE_DEFAULT;
    if (eType == 16) {
      checksumType = Checksum.CKSUMTYPE_HMAC_SHA1_DES3;
    } else if (desEncType) {
      checksumType = (checksumType == Checksum.CKSUMTYPE_HMAC_SHA1_DES3) || (checksumType == Checksum.CKSUMTYPE_HMAC_MD5) ? Checksum.CKSUMTYPE_RSA_MD5 : checksumType;
    } else {
      checksumType = Checksum.CKSUMTYPE_HMAC_MD5;
    }
    if (Krb5Debug.on(Krb5Debug.TGS)) {
      new Krb5Debug(decodeString("") + Thread.currentThread().getName() + decodeString("")).out(Krb5Debug.TGS, decodeString("") + Checksum.checksumTypeToString(checksumType) + decodeString("") + EncryptedData.encTypeToString(eType));
    }
    Checksum checksum = null;
    // The two HMAC types are keyed with the session key and usage 6, the DES-based types take the
    // key alone, and RSA_MD5 and any unlisted type are computed without a key.
    switch (checksumType)
    {
    case Checksum.CKSUMTYPE_HMAC_SHA1_DES3: 
      checksum = new Checksum(checksumType, bodyBytes, sessionKey, 6);
      break;
    case Checksum.CKSUMTYPE_HMAC_MD5: 
      checksum = new Checksum(checksumType, bodyBytes, sessionKey, 6);
      break;
    case Checksum.CKSUMTYPE_DES_MAC_K: 
    case Checksum.CKSUMTYPE_RSA_MD4_DES_K: 
    case Checksum.CKSUMTYPE_RSA_MD5_DES: 
    case Checksum.CKSUMTYPE_RSA_MD4_DES: 
    case Checksum.CKSUMTYPE_DES_MAC: 
      checksum = new Checksum(checksumType, bodyBytes, sessionKey);
      break;
    case Checksum.CKSUMTYPE_RSA_MD5: 
      checksum = new Checksum(checksumType, bodyBytes);
      break;
    default: 
      checksum = new Checksum(checksumType, bodyBytes);
    }
    // The AP request binds the ticket, session key, body checksum, optional subkey and the shared
    // ctime, using usage 7.
    KrbApReq apReq = new KrbApReq(new APOptions(), ticket, sessionKey, clientRealm, clientName, checksum, ctime, subKey, null, null, 7);
    byte[] apReqBytes = apReq.getMessage();
    // The AP request bytes travel as the single pre-authentication entry, of type 1, next to the
    // body.
    PAData[] paData = { new PAData(1, apReqBytes) };
    return new TGSReq(paData, body);
  }
  
  TGSReq getRequest()
  {
    return this.tgsRequest;
  }
  
  Ticket getAdditionalTicket()
  {
    return this.additionalTicket;
  }
  
  public byte[] getOutgoingMessage()
  {
    return this.outgoingMessage;
  }
  
  // XORs each character with a repeating five-value key
  private static String decodeString(String encoded)
  {
    char[] chars = encoded.toCharArray();
    int length = chars.length;
    int checkBound = length > 1 ? 1 : 0;
    int index = 0;
    while ((checkBound == 0) || (index < length))
    {
      checkBound = 1;
      chars[index] = ((char)(chars[index] ^ (index % 5 == 1 ? '\020' : index % 5 == 2 ? 'X' : index % 5 == 3 ? ']' : index % 5 == 4 ? 'y' : 'V')));
      index++;
    }
    return new String(chars);
  }
}
