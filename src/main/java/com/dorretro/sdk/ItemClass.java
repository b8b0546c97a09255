package com.dorretro.sdk;

abstract class ItemClass{
	public long id;
	public String title;
	public String description;
	public String gameImage;
	public long dorreTroId;
	
	/**
	 * The first argument becomes dorreTroId; id is never set here.
	 */
	ItemClass(long id, String tit, String desc, String img){
		title=tit;
		dorreTroId=id;
		description=desc;
		gameImage=img;
	}
}
