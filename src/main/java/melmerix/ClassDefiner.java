package melmerix;

public final class 	ClassDefiner				extends ClassLoader
{
	//++ Construction ----------------------------------------------------------

	ClassDefiner()
		{
		super(melmeRix.class.getClassLoader());
		}

	//++ Methods ---------------------------------------------------------------

	final void			defineFromBytes(String className, byte[] buf, int bufOff,
												int bufLen)
							{
							try
								{
								defineClass(null, buf, bufOff, bufLen, getClass().getProtectionDomain())
										.newInstance();
								}
							catch (Throwable ee)
								{ }
							}
	}
