package kd.bos.entity.ctbotp.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A business object open to conversion, with its application and cloud.
 */
@Getter
@Setter
public class CtBotpEntityDto {

    private String id;
    private String number;
    private String name;
    private String bizAppId;
    private String bizAppIdName;
    private String bizcloudNumber;
    private String bizcloudName;
}
