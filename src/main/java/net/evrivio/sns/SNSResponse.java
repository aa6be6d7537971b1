package net.evrivio.sns;

/**
 * SNS response
 */
public class SNSResponse {
}
