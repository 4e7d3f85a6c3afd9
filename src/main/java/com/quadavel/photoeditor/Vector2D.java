/*
 * Mutable two-component float vector whose arithmetic methods change the vector in place instead
 * of returning a new one.
 */
package com.quadavel.photoeditor;

class Vector2D 
{
	Vector2D()
	{
		m_posX = 0.0f;
		m_posY = 0.0f;
	}
	
	Vector2D( float posX, float posY )
	{
		Set( posX,  posY );
	}
	
	Vector2D( Vector2D vect )
	{
		Set( vect.m_posX,  vect.m_posY );
	}

	
	void Set( float posX, float posY )
	{
		m_posX = posX;
		m_posY = posY;
	}
	
	void Set( Vector2D vect )
	{
		m_posX = vect.m_posX;
		m_posY = vect.m_posY;
	}
	
	double GetLength()
	{
		return Math.sqrt( m_posX*m_posX + m_posY*m_posY ); 
	}
	
	void Normalize()
	{
		double len = GetLength();
		// Lengths under 1e-10 collapse to the zero vector instead of dividing by nearly zero.
		// Otherwise one reciprocal scales both parts, so (3, 4) becomes (0.6, 0.8).
		if( Math.abs(len) < 0.0000000001 )
		{
			m_posX = 0.0f;
			m_posY = 0.0f;
		}
		else
		{
			final float invLen = (float)( 1.0 / len );
		    m_posX *= invLen;
		    m_posY *= invLen;
		}
	}
	
	void Sub( Vector2D vector )
	{
		m_posX -= vector.m_posX;
		m_posY -= vector.m_posY;
	}
	
	void Mul( float factor )
	{
		m_posX *= factor;
		m_posY *= factor;
	}
	
	void Add( Vector2D vector )
	{
		m_posX += vector.m_posX;
		m_posY += vector.m_posY;
	}


	
	float m_posX;
	float m_posY;
}
