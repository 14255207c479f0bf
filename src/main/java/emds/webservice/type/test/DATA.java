package emds.webservice.type.test;

import java.io.Serializable;

/**
 * Sample value type held in the containers of ContainerClass.
 */
public class DATA implements Serializable
{
    private static final long serialVersionUID = 1L;
}
